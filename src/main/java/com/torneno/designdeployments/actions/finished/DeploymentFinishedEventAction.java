/*
 * Last step of a deployment chain: the constructor passes null as the next action. prepare creates
 * the FINISHED event and executes it right away instead of queueing a message. doExecute marks the
 * event successful, updates the deployment status, notifies that the deployment finished on the
 * target and queues a status message for the status handler. Errors are caught in prepare and
 * passed to onFailure, which logs a localized finish error and records a failed event.
 */
package com.torneno.designdeployments.actions.finished;

import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.ix.diagnostics.Diagnostic;

public abstract class DeploymentFinishedEventAction extends DeploymentEventAction {
    private static final String FAILED_ACTION_TEXT = "finish the deployment";
    private static final String FAILED_FINISH_KEY = "deployAcrossEnvironments.log.finish.error";
    private final DeploymentNotifier deploymentNotifier;

    /**
     * Package-private, so only classes in this package, such as V1 and V2, can create it.
     */
    DeploymentFinishedEventAction(DeploymentManager deploymentManager, DeploymentNotifier deploymentNotifier, int version) {
        super(deploymentManager, DeploymentEvent.EventName.FINISHED, version, null);
        this.deploymentNotifier = deploymentNotifier;
    }

    @Override
    protected DeploymentEvent doExecute(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
        latestDeploymentEvent.setStatus(DeploymentEvent.EventStatus.SUCCESSFUL);
        // The null third argument contrasts with AVAILABLE in the export step.
        this.deploymentManager.getDeploymentService().updateDeploymentStatusAndEvent(deployment, latestDeploymentEvent, null);
        this.deploymentNotifier.notifyThatDeploymentFinishedOnTarget(deployment, latestDeploymentEvent);
        queueStatusMessage(deployment, latestDeploymentEvent, DeploymentHandlerType.STATUS_HANDLER_ID);
        return latestDeploymentEvent;
    }

    @Override
    protected String getSectionHeaderKey() {
        return null;
    }

    @Override
    public DeploymentEvent prepare(Deployment deployment, DeploymentEvent.EventStatus previousEventStatus) {
        // Null until initialization succeeds, so a failure there reaches onFailure with a null
        // event and prepare returns null.
        DeploymentEvent deploymentEvent = null;
        try {
            // initialize deployment event
            deploymentEvent = initializeDeploymentEvent(deployment);
            // Runs the step within the same call. Any exception it throws is caught below, but
            // prepare still returns the initialized event, not onFailure's result.
            execute(deployment);
        } catch (Exception error) {
            onFailure(deployment, deploymentEvent, FAILED_ACTION_TEXT, error);
        }
        return deploymentEvent;
    }

    @Override
    public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent, String actionText, Exception error) {
        // The error text comes from FAILED_FINISH_KEY, filled with the exception's localized
        // message.
        String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
            "text.java.com.torneno.core.design-deployments.resources",
            FAILED_FINISH_KEY,
            deploymentDocumentManager.getDeploymentLogLocale(),
            error.getLocalizedMessage());
        this.deploymentDocumentManager
            .logDiagnostic(deployment.getUuid(), new Diagnostic(Diagnostic.Level.ERROR, error, errorMessage), deployment.getDeploymentLogDocId());
        return updateOrCreateFailedDeploymentEvent(deployment, latestDeploymentEvent, actionText, error);
    }
}
