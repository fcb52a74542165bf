/*
 * Handles EXTERNAL_INSPECT tasks by starting an inspection as the deployment user.
 * runInspectionTask first notifies the AsyncTaskAgent's observers of an IN_PROGRESS DOCUMENT_CACHE
 * task with the same id. Only if that notification is accepted does it activate the
 * AsyncInspectReaction and pass a COMPLETED or FAILED copy of the task to the result consumer. If
 * the inspection does not report success, or throws, a DELETE_TASK request is broadcast for the id
 * and the documents named by the arguments are cleaned up.
 */
package com.torneno.designdeployments.ix;

import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskStatus.COMPLETED;
import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskStatus.FAILED;
import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskStatus.IN_PROGRESS;
import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskStatus.REQUESTED;
import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType.DELETE_TASK;
import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType.DOCUMENT_CACHE;
import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType.EXTERNAL_INSPECT;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.DeploymentAsyncTask.DeploymentAsyncTaskBuilder;
import com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.AsyncTaskObserver;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.object.action.ImportDeploymentHelper;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * Deployment Task Observer that triggers actual inspections for external user use.
 */
public class ExternalInspectObserver implements AsyncTaskObserver {
    private static final Logger LOG = Logger.getLogger(ExternalInspectObserver.class);

    /**
     * Supported task types.
     */
    private final Set<TaskType> supportedTaskTypes = Collections.singleton(EXTERNAL_INSPECT);

    private final AsyncInspectReaction asynchronousInspectReaction;
    private final AsyncTaskAgent asyncTaskAgent;
    private final DeploymentManager deploymentManager;

    public ExternalInspectObserver(
            AsyncInspectReaction asynchronousInspectReaction,
            AsyncTaskAgent asyncTaskAgent,
            DeploymentManager deploymentManager) {
        this.asynchronousInspectReaction = asynchronousInspectReaction;
        this.asyncTaskAgent = asyncTaskAgent;
        this.deploymentManager = deploymentManager;
    }

    @Override
    public boolean processDeploymentTask(DeploymentAsyncTask task, TaskResultConsumer taskResultConsumer) {
        // Other task types are logged and refused without calling the result consumer.
        if (!supportedTaskTypes.contains(task.getTaskType())) {
            LOG.warn("ExternalInspectObserver does not support the DeploymentAsyncTask with the type " +
                task.getTaskType() + ": " + task);
            return false;
        }

        List<Value> argumentsList = task.getArguments();
        // Null or empty argument lists are refused here, so getInspectionArguments below only
        // receives a list with at least one element.
        if (CollectionUtils.isEmpty(argumentsList)) {
            LOG.warn("ExternalInspectObserver requires non-empty parameter for the inspection: " + task);
            return false;
        }

        Value[] arguments = AsyncInspectReaction.getInspectionArguments(argumentsList);

        // The inspection runs as the deployment user.
        return runInspectionTaskAsUser(deploymentManager.getDeploymentUsername(), () ->
            runInspectionTask(task, arguments, taskResultConsumer)
        );
    }

    private boolean runInspectionTask(DeploymentAsyncTask task, Value[] arguments, TaskResultConsumer taskResultConsumer) {
        boolean isSubmitted = false;
        // Announces the task id under DOCUMENT_CACHE with the original issued time before the
        // inspection starts. If no observer accepts it, nothing runs, no cleanup happens and false
        // is returned without calling the consumer.
        DeploymentAsyncTask createNewDocumentTask = new DeploymentAsyncTaskBuilder()
                .withTaskStatus(IN_PROGRESS)
                .withTaskType(DOCUMENT_CACHE)
                .withTaskId(task.getTaskId())
                .withIssuedTime(task.getIssuedTime())
                .build();
        if (asyncTaskAgent.notifyTaskObservers(createNewDocumentTask)) {
            try {
                // If activate, the cast or the "success" lookup throws, isSubmitted is still
                // false, so the finally block cleans up before the exception propagates.
                Value responseValue = asynchronousInspectReaction.activate(arguments, DOCUMENT_CACHE, true, task.getTaskId(), true, true);

                Dictionary responseDictionary = (Dictionary) responseValue.getValue();
                // Submitted only when the response's "success" entry equals
                // Constants.BOOLEAN_TRUE; the full response is stored as JSON in the completed
                // task either way.
                isSubmitted = Constants.BOOLEAN_TRUE.equals(responseDictionary.get("success").getValue());

                consumeCompletedTask(task, taskResultConsumer, isSubmitted, responseValue.toJson());
            } finally {
                // Runs both for an unsuccessful response and for an exception; a successful
                // inspection keeps its task and documents.
                if (!isSubmitted) {
                    cleanupFailedExternalInspection(task, arguments);
                }
            }
        }
        return isSubmitted;
    }

    /**
     * Passes the completed task to the result consumer
     */
    private void consumeCompletedTask(DeploymentAsyncTask task, TaskResultConsumer taskResultConsumer, boolean isSubmitted, String responseString) {
        DeploymentAsyncTask completedTask = new DeploymentAsyncTaskBuilder()
                .withTaskId(task.getTaskId())
                .withTaskStatus(isSubmitted ? COMPLETED : FAILED)
                .withTaskType(task.getTaskType())
                .withArguments(task.getArguments())
                .withResults(responseString)
                .build();
        taskResultConsumer.accept(completedTask);
    }

    /**
     * Runs the given callable as the given user
     */
    <T> T runInspectionTaskAsUser(String userName, Callable<T> callable) {
        return SpringSecurityContextHelper.runAs(userName, callable);
    }

    private void cleanupFailedExternalInspection(DeploymentAsyncTask task, Value[] arguments) {
        // Broadcasts a DELETE_TASK request for the same task id, stamped with the current time
        // rather than the original issued time.
        asyncTaskAgent.notifyTaskObservers(new DeploymentAsyncTaskBuilder()
                .withTaskStatus(REQUESTED).withTaskType(DELETE_TASK)
                .withTaskId(task.getTaskId()).withIssuedTime(System.currentTimeMillis())
                .build());

        // The first argument must hold an Integer document id, which is widened to long; the ids
        // at positions 1 and 2 are optional and read through
        // ImportDeploymentHelper.getOptionalDocId.
        Long packageDocId = ((Integer) arguments[0].getValue()).longValue();
        Long propertiesDocId = ImportDeploymentHelper.getOptionalDocId(arguments, 1);
        Long secondaryPackageDocId = ImportDeploymentHelper.getOptionalDocId(arguments, 2);
        asynchronousInspectReaction.safeDocumentCleanup(task.getTaskId(), packageDocId, propertiesDocId, secondaryPackageDocId);
    }

    @Override
    public Set<TaskType> getSupportedTaskTypes() {
        return this.supportedTaskTypes;
    }
}
