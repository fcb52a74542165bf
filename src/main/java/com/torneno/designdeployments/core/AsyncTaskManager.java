package com.torneno.designdeployments.core;

import com.torneno.designdeployments.core.observer.AsyncTaskObserver;

/**
 * Observes async tasks and gives access to the completed ones.
 */
public interface AsyncTaskManager extends AsyncTaskObserver {

    /**
     * Returns the completed task and removes it.
     *
     * @param taskId The ID of the task that needs to be removed.
     * @return The former completed task
     */
    DeploymentAsyncTask removeCompletedTask(String taskId) throws Exception;

    /**
     * Returns, but does NOT remove, the completed task.
     *
     * @param taskId The ID of the completed task
     * @return The completed task
     */
    DeploymentAsyncTask getCompletedTask(String taskId) throws Exception;
}
