/*
 * Handles EXTERNAL_EXPORT deployment tasks. processDeploymentTask refuses other task types and
 * argument lists outside two to four entries. Otherwise, as the deployment user, runExportTask
 * reads a package UUID, a list of application UUIDs and an optional name and description by
 * position. runExport starts either a package export or an application export through the
 * AsyncExportReaction, but not both, and returns a null value when nothing could be started.
 * Unless one of the two expected export exceptions propagates, a COMPLETED or FAILED copy of the
 * task goes to the result consumer, and the same submitted flag is returned to the caller.
 */
package com.torneno.designdeployments.ix;

import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskStatus.COMPLETED;
import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskStatus.FAILED;
import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType.EXTERNAL_EXPORT;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.DeploymentAsyncTask.DeploymentAsyncTaskBuilder;
import com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType;
import com.torneno.designdeployments.core.observer.AsyncTaskObserver;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.object.action.export.EmptyDeploymentDuringExportException;
import com.torneno.object.action.export.InvalidUuidDuringExportException;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.log4j.Logger;

/**
 * A Deployment Task Observer that triggers exports coming from external systems.
 */
public class ExternalExportObserver implements AsyncTaskObserver {

    private static final Logger LOG = Logger.getLogger(ExternalExportObserver.class);

    /**
     * Bounds checked by validateRequestParameters: the package and application arguments are
     * required, while the name and description are optional.
     */
    private static final int MIN_PARAMETERS = 2;
    private static final int MAX_PARAMETERS = 4;

    /**
     * Fixed positions of each argument in the task's argument list; indexes 2 and 3 are read only
     * when the list is long enough to hold them.
     */
    private static final int PACKAGE_UUID_PARAM_INDEX = 0;
    private static final int APPLICATION_UUID_PARAM_INDEX = 1;
    private static final int NAME_PARAM_INDEX = 2;
    private static final int DESCRIPTION_PARAM_INDEX = 3;

    /**
     * A singleton set, so only EXTERNAL_EXPORT tasks are accepted; the same set is returned by
     * getSupportedTaskTypes.
     */
    private final Set<TaskType> supportedTaskTypes = Collections.singleton(EXTERNAL_EXPORT);

    private final AsyncExportReaction asyncExportReaction;
    private final DeploymentManager deploymentManager;

    public ExternalExportObserver(AsyncExportReaction asyncExportReaction, DeploymentManager deploymentManager) {
        this.asyncExportReaction = asyncExportReaction;
        this.deploymentManager = deploymentManager;
    }

    @Override
    public boolean processDeploymentTask(DeploymentAsyncTask task, TaskResultConsumer taskResultConsumer) {
        // Other task types are logged and refused with false, and the result consumer is never
        // called for them.
        if (!supportedTaskTypes.contains(task.getTaskType())) {
            LOG.warn("ExternalExportObserver does not support the DeploymentAsyncTask with the type " + task.getTaskType() + ": " + task);
            return false;
        }

        List<Value> argumentsList = task.getArguments();

        if (validateRequestParameters(task, argumentsList)) {
            // The export runs as the deployment user rather than the caller.
            return runExportTaskAsUser(deploymentManager.getDeploymentUsername(), () ->
                runExportTask(task, argumentsList, taskResultConsumer)
            );
        } else {
            return false;
        }
    }

    /**
     * Returns false for a null or empty list or a size outside 2..4; for example, a list of 5 logs
     * "found 5 parameters" and the export is not run.
     */
    private boolean validateRequestParameters(DeploymentAsyncTask task, List<Value> argumentsList) {
        // CollectionUtils.isEmpty treats null as empty, so a task without arguments is refused
        // here rather than failing on size().
        if (CollectionUtils.isEmpty(argumentsList)) {
            LOG.warn("ExternalExportObserver requires at least " + MIN_PARAMETERS + " and at most " + MAX_PARAMETERS + " parameters, but found none: " + task);
            return false;
        }

        int argsSize = argumentsList.size();
        if (argsSize < MIN_PARAMETERS || argsSize > MAX_PARAMETERS) {
            LOG.warn("ExternalExportObserver requires at least " + MIN_PARAMETERS + " and at most " + MAX_PARAMETERS + " parameters, but found " + argsSize + " parameters: " + task);
            return false;
        }

        return true;
    }

    /**
     * Runs the given callable as the given user
     */
    <T> T runExportTaskAsUser(String userName, Callable<T> callable) {
        return SpringSecurityContextHelper.runAs(userName, callable);
    }

    /**
     * Reads the task arguments, starts the export and completes the task
     */
    private boolean runExportTask(DeploymentAsyncTask task, List<Value> argumentsList, TaskResultConsumer taskResultConsumer) {
        boolean isSubmitted = false;
        String responseString = null;

        // Indexes 0 and 1 are present after validation; each value is cast to the expected
        // portable type before being unwrapped.
        String packageUuid = (String) Type.STRING.cast(argumentsList.get(PACKAGE_UUID_PARAM_INDEX), null).getValue();
        String[] applicationUuids = (String[]) Type.LIST_OF_STRING.cast(argumentsList.get(APPLICATION_UUID_PARAM_INDEX), null).getValue();
        // With three arguments the name is read and the description stays null; with two, both are
        // null and are passed on as null.
        String name = argumentsList.size() > NAME_PARAM_INDEX ? (String) Type.STRING.cast(argumentsList.get(NAME_PARAM_INDEX), null).getValue() : null;
        String description = argumentsList.size() > DESCRIPTION_PARAM_INDEX ? (String) Type.STRING.cast(argumentsList.get(DESCRIPTION_PARAM_INDEX), null).getValue() : null;

        Value responseValue = runExport(task, packageUuid, applicationUuids, name, description);

        // A null value means runExport refused or failed; isSubmitted then stays false and
        // responseString stays null, so the task is still completed, as FAILED with no results.
        if (!responseValue.isNull()) {
            Dictionary responseDictionary = (Dictionary) responseValue.getValue();
            // Submitted only when the response's "success" entry equals Constants.BOOLEAN_TRUE;
            // the whole response is kept as JSON for the task results either way.
            isSubmitted = Constants.BOOLEAN_TRUE.equals(responseDictionary.get("success").getValue());
            responseString = responseValue.toJson();
        }

        consumeCompletedTask(task, taskResultConsumer, isSubmitted, responseString);
        return isSubmitted;
    }

    /**
     * Starts the export of either a package or applications; returns a null value if it could not be started
     */
    private Value runExport(DeploymentAsyncTask task, String packageUuid, String[] applicationUuids, String name, String description) {
        try {
            // An empty array or an empty package string counts as absent; for example, packageUuid
            // "" with one application UUID leads to an application export.
            boolean hasApplicationUuids = applicationUuids != null && applicationUuids.length > 0;
            boolean hasPackageUuids = packageUuid != null && !packageUuid.isEmpty();
            // When both sources are given or neither is, the error is logged and the method falls
            // through to the null value.
            if (hasPackageUuids && hasApplicationUuids) {
                LOG.error("Unable to create ExportRequest when provided both package and application uuids.");
            } else if (hasPackageUuids) {
                return asyncExportReaction.exportSharedPackage(packageUuid, Deployment.Type.OUTGOING_FROM_EXTERNAL_SYSTEM, name, description);
            } else if (hasApplicationUuids) {
                return asyncExportReaction.exportApplications(applicationUuids, Deployment.Type.OUTGOING_FROM_EXTERNAL_SYSTEM, name, description);
            } else {
                LOG.error("Unable to create ExportRequest when provided no uuids to export.");
            }
        } catch (InvalidUuidDuringExportException | EmptyDeploymentDuringExportException expectedError) {
            throw expectedError; // Expected exceptions are re-thrown to the caller
        } catch (Exception unexpectedError) {
            // Any other exception is logged and turned into a null value, which runExportTask
            // reports as FAILED.
            LOG.error("ExternalExportObserver cannot start the async export requested by the task: " + task, unexpectedError);
        }
        return Value.getNull();
    }

    /**
     * Complete this task in the task manager
     */
    private void consumeCompletedTask(DeploymentAsyncTask task, TaskResultConsumer taskResultConsumer, boolean isSubmitted, String responseString) {
        // A new task is built that keeps the incoming id, type and arguments and adds the final
        // status and the JSON results.
        DeploymentAsyncTask completedTask = new DeploymentAsyncTaskBuilder()
            .withTaskId(task.getTaskId())
            .withTaskStatus(isSubmitted ? COMPLETED : FAILED)
            .withTaskType(task.getTaskType())
            .withArguments(task.getArguments())
            .withResults(responseString)
            .build();
        taskResultConsumer.accept(completedTask);
    }

    @Override
    public Set<TaskType> getSupportedTaskTypes() {
        return this.supportedTaskTypes;
    }
}
