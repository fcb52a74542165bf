package com.torneno.designdeployments.core.observer;

import com.torneno.designdeployments.core.DeploymentAsyncTask;

import java.util.Set;

/**
 * <p>
 *   An AsyncTaskObserver processes task requests scheduled and dispatched asynchronously to be processed by a background thread.
 * </p>
 * <p>
 *   Besides reporting success or failure, an observer may pass a result value for a task request.
 *   This can be done through the use of the parameter 'resultConsumer' in order to be more generic regardless the type of result expected.
 * </p>
 */
public interface AsyncTaskObserver {

  /**
   * Processes the deployment asynchronous task to perform the specific method execution, and returns the process output (if any) by the means of resultConsumer.
   *
   * @param deploymentAsyncTask   required: The actual task to be executed.
   * @param resultConsumer        optional: The actual consumer of each task complete value. Could be null, in which case no callback will be called on task completion.
   *
   * @return {@code true} if the task was successful, {@code false} - if the task has failed.
   */
  boolean processDeploymentTask(DeploymentAsyncTask deploymentAsyncTask, TaskResultConsumer resultConsumer);

  /** Returns multiple supported deployment task types by the particular {@link AsyncTaskObserver}. */
  Set<DeploymentAsyncTask.TaskType> getSupportedTaskTypes();

  /**
   * Declared with a type parameter but used raw by the observer methods, so the result type is not
   * checked at compile time.
   */
  @FunctionalInterface
  interface TaskResultConsumer<T> {
    void accept(T result);
  }
}
