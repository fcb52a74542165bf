package com.torneno.designdeployments.ix;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.designdeployments.actions.DeploymentRequestedEventAction;
import com.torneno.designdeployments.exception.DeploymentMessageException;
import com.torneno.designdeployments.manager.DeploymentPipelineResolver;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.expr.server.fn.object.AppianObjectRuntimeException;
import com.torneno.object.action.ExportDeploymentHelper;
import com.torneno.object.action.ExportReaction;
import com.torneno.object.action.export.ExportRequest;
import com.google.common.annotations.VisibleForTesting;

import java.util.Arrays;

/**
 * Reaction that starts an export through the deployment pipeline instead of running it inline. It
 * falls back to the legacy synchronous export when there is no outgoing deployment or the request
 * comes from Deployment Manager.
 */
public class AsyncExportReaction implements ReactionFunction {
    //AsyncExport Feature Toggle
    public static final String ASYNC_EXPORT_FT = "ae.streamlined-devops.asyncExport";
    private static final String REACTION_KEY = "aos_asyncExport";

    private final ExportReaction legacyExportReaction;
    private final DeploymentPipelineResolver deploymentPipelineResolver;
    private final ExportDeploymentHelper exportDeploymentHelper;

    public AsyncExportReaction(ExportDeploymentHelper exportDeploymentHelper, ExportReaction legacyExportReaction, DeploymentPipelineResolver deploymentPipelineResolver) {
        this.exportDeploymentHelper  = exportDeploymentHelper;
        this.legacyExportReaction = legacyExportReaction;
        this.deploymentPipelineResolver = deploymentPipelineResolver;
    }

    @Override
    public String getKey() {
        return REACTION_KEY;
    }

    @Override
    public Value activate(Value[] args) {
        // Taken before validation so that a synchronous fallback reports a duration that includes
        // validation and registration.
        final long startTime = System.nanoTime();
        try {
            // The true flag is passed on to the legacy validation. The request it returns carries
            // the deployment used to choose between the synchronous and asynchronous paths.
            ExportRequest exportRequest = legacyExportReaction.validateAndRegisterExportRequest(args, true);
            Deployment outgoingDeployment = exportRequest.getDeployment();
            //Without an outgoing deployment, or for a Deployment Manager export, the export stays synchronous
            if(outgoingDeployment == null || exportRequest.isFromDeploymentManager()) {
                return legacyExportReaction.executeExport(exportRequest, startTime);
            }
            return startAsyncExportRequest(exportRequest);
        } catch (Exception any) {
            // Every failure, including one thrown by the synchronous export, goes to the legacy
            // handler. The handler gets no request because one may not have been built yet.
            return legacyExportReaction.handleActivateException(null, any);
        }
    }

    /**
     * Starts an asynchronous export request using the provided package UUID, outgoing deployment type, and deployment details.
     *
     * @param packageUuid The UUID of the package to export.
     * @param outgoingDeploymentType The type of the outgoing deployment.
     * @param name The name of the deployment.
     * @param description A description of the deployment.
     * @return A {@link Value} object representing the result of the asynchronous export request.
     */
    public Value exportSharedPackage(String packageUuid, Deployment.Type outgoingDeploymentType, String name, String description) {
        // The request is built without a deployment, so one must be created and set before
        // startAsyncExportRequest, which dereferences it.
        ExportRequest exportRequest = exportDeploymentHelper.createExportRequestFromPackage(packageUuid, name, description);
        Deployment outgoingDeployment = exportDeploymentHelper.createDeploymentForExport(exportRequest, /*isFromDeploymentManager*/ false, outgoingDeploymentType);
        exportRequest.setDeployment(outgoingDeployment);
        return startAsyncExportRequest(exportRequest);
    }

    /**
     * Starts an asynchronous export request using the provided application UUIDs, outgoing deployment type, and deployment details.
     *
     * @param applicationUuids The UUIDs of the applications.
     * @param outgoingDeploymentType The type of the outgoing deployment.
     * @param name The name of the deployment.
     * @param description The description of the deployment.
     * @return A {@link Value} object representing the result of the asynchronous export request.
     */
    public Value exportApplications(String[] applicationUuids, Deployment.Type outgoingDeploymentType, String name, String description) {
        ExportRequest exportRequest = exportDeploymentHelper.createExportRequestFromApplications(applicationUuids, name, description);
        // A null request means the applications could not be resolved. The UUIDs are added to the
        // message so the failing input can be traced.
        if (exportRequest != null) {
            Deployment outgoingDeployment = exportDeploymentHelper.createDeploymentForExport(exportRequest, /*isFromDeploymentManager*/ false, outgoingDeploymentType);
            exportRequest.setDeployment(outgoingDeployment);
            return startAsyncExportRequest(exportRequest);
        } else {
            throw new AppianObjectRuntimeException("Unable to create ExportRequest for applications identified by uuids '" + Arrays.toString(applicationUuids) + ";.");
        }
    }


    /**
     * Never throws for pipeline failures. An exception is captured and returned as the error
     * field, and a FAILED event gives success false with a null error. The deployment UUID is
     * always returned so the caller can follow up.
     */
    private Value startAsyncExportRequest(ExportRequest exportRequest) {
        Exception error = null;
        boolean isAsyncRequestSent = false;
        Deployment outgoingDeployment = exportRequest.getDeployment();
        try {
            // The request is attached before the pipeline runs, so the pipeline action can read it
            // from the deployment.
            outgoingDeployment.setExportRequest(exportRequest);
            DeploymentEvent deploymentEvent = startDeploymentPipeline(outgoingDeployment);
            isAsyncRequestSent = deploymentEvent.getStatus() != DeploymentEvent.EventStatus.FAILED;
        } catch (Exception asyncError) {
            error = asyncError;
        }
        // The response builder is shared with imports so both reactions return the same dictionary
        // shape.
        return AsyncImportReaction.returnAsyncIXResponse(outgoingDeployment.getUuid(), error, isAsyncRequestSent);
    }

    @VisibleForTesting
    DeploymentEvent startDeploymentPipeline(Deployment outgoingDeployment) throws DeploymentMessageException {
        DeploymentRequestedEventAction deploymentRequestedEventAction = deploymentPipelineResolver.resolvePipelineForDeployment(outgoingDeployment);
        return deploymentRequestedEventAction.execute(outgoingDeployment);
    }

    /**
     * Commit and rollback are no-ops, so work already handed to the pipeline is not undone if the
     * enclosing evaluation rolls back.
     */
    @Override
    public void commit(Value[] args, Value result) {
    }

    @Override
    public void rollback(Value[] args, Value result) {
    }
}
