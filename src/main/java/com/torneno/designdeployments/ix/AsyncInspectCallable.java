/*
 * Runs a supplied synchronous package inspection as a Callable, times it, and always publishes a
 * COMPLETED task holding a result string to the observers of the task agent. The result is the
 * inspection output, error JSON built from a caught exception, or generic error JSON when no
 * result was produced. Publishing happens in a finally block, so observers waiting on the inspect
 * id receive a task even when a Throwable escapes.
 */
package com.torneno.designdeployments.ix;

import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.monitoring.AsyncInspectMetricsHelper;
import com.torneno.ix.ImportFacadeException;
import com.torneno.object.action.InspectReaction;

import io.prometheus.client.Histogram;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncInspectCallable implements Callable<Void> {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncInspectCallable.class);

    private final String inspectId;
    private final AsyncTaskAgent asyncTaskAgent;
    /**
     * Stamped on the published task so that observers can tell which kind of cached task the
     * results belong to.
     */
    private final DeploymentAsyncTask.TaskType cachingTaskType;
    private final SyncInspectionFunction syncInspectionFunction;
    private final String packageName;

    public AsyncInspectCallable(AsyncTaskAgent asyncTaskAgent,
                                String inspectId,
                                String packageName,
                                DeploymentAsyncTask.TaskType cachingTaskType,
                                SyncInspectionFunction syncInspectionFunction) {
        this.asyncTaskAgent = asyncTaskAgent;
        this.inspectId = inspectId;
        this.packageName = packageName;
        this.cachingTaskType = cachingTaskType;
        this.syncInspectionFunction = syncInspectionFunction;
    }

    public String getInspectId() {
        return inspectId;
    }

    @Override
    public Void call() throws Exception {
        // Null acts as the sign that no result was produced, which the finally block checks.
        String inspectResults = null;

        Histogram.Timer inspectTimer = AsyncInspectMetricsHelper.asyncInspectHistogram.startTimer();
        try {
            LOG.debug("Starts the async inspect of {} with the inspect id: {}", packageName, inspectId);
            try {
                inspectResults = syncInspectionFunction.syncInspect();
            } catch (Exception error) {
                LOG.error("An error occurred during the inspection of the package with the packageName {}", packageName, error);
                inspectResults = InspectReaction.returnError(ImportFacadeException.ImportFailure.ASYNC_INSPECT_ERROR,
                        error.getLocalizedMessage()).toJson();
            }
        } finally {
            inspectTimer.observeDuration();
            // Reached when syncInspect returned null or when a non-Exception Throwable interrupted
            // it.
            if (inspectResults == null) {
                String errorMessage = "Unexpected error during asynchronous inspection of the package " + packageName;
                inspectResults = InspectReaction.returnError(ImportFacadeException.ImportFailure.ASYNC_INSPECT_ERROR,
                        errorMessage).toJson();
            }
            LOG.debug("Registers the results of the async inspection of {} with the inspect id: {}", packageName, inspectId);
            // The status is COMPLETED even for error outcomes, because the failure travels inside
            // the results JSON; the issued time is the moment of publishing, not the start of the
            // inspection.
            DeploymentAsyncTask completedInspectionTask = new DeploymentAsyncTask.DeploymentAsyncTaskBuilder()
                    .withTaskStatus(DeploymentAsyncTask.TaskStatus.COMPLETED)
                    .withTaskType(cachingTaskType)
                    .withTaskId(inspectId)
                    .withResults(inspectResults)
                    .withIssuedTime(System.currentTimeMillis())
                    .build();
            asyncTaskAgent.notifyTaskObservers(completedInspectionTask);
            LOG.debug("Finished the async inspect of {} with the inspect id: {}", packageName, inspectId);
        }
        return null;
    }

    /**
     * Interface doing an old-fashioned synchronous inspection of the incoming package.
     */
    @FunctionalInterface
    public interface SyncInspectionFunction {
        /**
         * Returns the inspection results as a string; any Exception it throws is turned into error
         * JSON by call.
         */
        String syncInspect();
    }
}
