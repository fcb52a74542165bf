/*
 * Handles the requested step of a manual deployment. execute first creates the deployment log
 * document and then defers to the inherited execute, and doExecute routes to receiveDeployment.
 * receiveDeployment moves the package and ICF documents into place, persists the deployment, logs
 * the request, records a successful REQUESTED event and activates the next action. Any exception
 * becomes a failed event through onFailure, which writes a localized error to the deployment log
 * before delegating to updateOrCreateFailedDeploymentEvent.
 */
package com.torneno.designdeployments.actions.requested;

import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.actions.DeploymentRequestedEventAction;
import com.torneno.designdeployments.actions.imported.DeploymentImportedEventAction;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

public class ManualDeploymentRequestedEventActionV1 extends DeploymentRequestedEventAction {
    private static final String REQUEST_ERROR_KEY = "asyncManualDeployments.log.request.error";
    private static final String REQUEST_START_KEY = "asyncManualDeployments.log.request.start";
    private static final String REQUEST_TITLE = "deployAcrossEnvironments.log.requestTitle";

    public ManualDeploymentRequestedEventActionV1(DeploymentManager deploymentManager,
                                                  DeploymentImportedEventAction nextAction) {
        super(deploymentManager, 1, nextAction);
    }

    @Override
    public DeploymentEvent execute(Deployment deployment) {
        try {
            // The log document id is set first so that every later diagnostic, including the
            // failure log in onFailure, targets this deployment's log.
            deployment.setDeploymentLogDocId(
                    deploymentManager.getDeploymentDocumentManager().initializeDeploymentLog(deployment));

        } catch (Exception e) {
            // No event exists yet, so null is passed. Returning here means the inherited execute
            // never runs for this deployment.
            return onFailure(deployment, /*latestDeploymentEvent=*/null, "receive", e);
        }
        return super.execute(deployment);
    }

    @Override
    public final DeploymentEvent doExecute(Deployment deployment, DeploymentEvent ignored) {
        return receiveDeployment(deployment);
    }

    @Override
    protected String getSectionHeaderKey() {
        return REQUEST_TITLE;
    }

    @Override
    public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent, String actionText, Exception error) {
        // The localized error goes to the deployment log before the failed event is created or
        // updated. latestDeploymentEvent is null when the failure happened before an event was
        // built.
        logFailedManualDeploymentRequest(deployment, error);
        return updateOrCreateFailedDeploymentEvent(deployment, latestDeploymentEvent, actionText, error);
    }

    private void logFailedManualDeploymentRequest(Deployment deployment, Exception error) {
        String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
                "text.java.com.torneno.core.design-deployments.resources",
                REQUEST_ERROR_KEY,
                deploymentDocumentManager.getDeploymentLogLocale(),
                deployment.toString(),
                error.getLocalizedMessage()
        );
        deploymentDocumentManager.logDiagnostic(deployment.getUuid(),
                new Diagnostic(Diagnostic.Level.ERROR, error, errorMessage), deployment.getDeploymentLogDocId());
    }

    /**
     * Steps run in order: move documents, build the event, create the deployment, log, mark
     * successful, persist the event, activate the next action. If moving fails, onFailure gets a
     * null event; after the event is built, it gets that unsaved event.
     */
    DeploymentEvent receiveDeployment(Deployment receivedDeployment) {
        DeploymentService deploymentService = deploymentManager.getDeploymentService();
        DeploymentEvent deploymentRequestedEvent = null;

        try {
            moveAndReactivateDocuments(receivedDeployment);

            deploymentRequestedEvent = DeploymentEvent.availableEventBuilder(DeploymentEvent.EventName.REQUESTED, receivedDeployment)
                    .setEventPerformerUuid(receivedDeployment.getRequesterUuid())
                    .build();
            // From here on, the deployment returned by the service is used instead of the received
            // object.
            Deployment deployment = deploymentService.create(receivedDeployment);
            logManualDeploymentRequest(deployment);
            // SUCCESSFUL is set only after the create and the log both succeed, and just before
            // the event is persisted.
            deploymentRequestedEvent.setStatus(DeploymentEvent.EventStatus.SUCCESSFUL);
            deploymentService.createDeploymentEvent(deployment, deploymentRequestedEvent);
            // The next action's result is discarded; callers always get the REQUESTED event back.
            activateNextAction(deployment, deploymentRequestedEvent);
            return deploymentRequestedEvent;
        } catch (Exception e) {
            return onFailure(receivedDeployment, deploymentRequestedEvent, "receive", e);
        }
    }

    /**
     * Each document that is present is moved and reactivated, and an exception stops at that
     * document without undoing earlier moves. The admin-settings flag is true only for a patch
     * document whose id equals adminSettingsDocId. For example, patch 10, secondary 11 and admin
     * 11 give moves (10,false) and (11,true). The ICF documents always pass false.
     */
    private void moveAndReactivateDocuments(Deployment deployment)
            throws InsufficientNameUniquenessException, InvalidContentException, IllegalRecursionException, InvalidVersionException, PrivilegeException, DuplicateUuidException {
        DeploymentDocumentManager deploymentDocumentManager = deploymentManager.getDeploymentDocumentManager();
        Long patchFileDoc = deployment.getPatchFileDoc();
        Long adminSettingsDocId = deployment.getAdminSettingsDocId();

        if (patchFileDoc != null) {
            deploymentDocumentManager.moveDocumentIntoIxFolderAndReactivate(patchFileDoc,
                    adminSettingsDocId != null && adminSettingsDocId.equals(patchFileDoc));
        }
        Long secondaryPatchFileDoc = deployment.getSecondaryPatchFileDoc();
        if (secondaryPatchFileDoc != null) {
            deploymentDocumentManager.moveDocumentIntoIxFolderAndReactivate(secondaryPatchFileDoc,
                    adminSettingsDocId != null && adminSettingsDocId.equals(secondaryPatchFileDoc));
        }
        Long deploymentIcf = deployment.getEnvConfigDoc();
        if (deploymentIcf != null) {
            deploymentDocumentManager.moveDocumentIntoIxFolderAndReactivate(deploymentIcf, false);
        }
        Long deploymentIcfTemplate = deployment.getIcfTemplateRefId();
        if (deploymentIcfTemplate != null) {
            deploymentDocumentManager.moveDocumentIntoIxFolderAndReactivate(deploymentIcfTemplate, false);
        }
    }

    @Override
    public DeploymentEvent activateNextAction(Deployment deployment, DeploymentEvent deploymentRequestedEvent) {
        return super.activateNextAction(deployment, deploymentRequestedEvent);
    }

    /**
     * The localized start message uses the persisted deployment's toString and is written to its
     * log document.
     */
    private void logManualDeploymentRequest(Deployment deployment) {
        String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
                "text.java.com.torneno.core.design-deployments.resources",
                REQUEST_START_KEY,
                deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
                deployment.toString()
        );

        deploymentManager.getDeploymentDocumentManager().logDiagnostic(deployment.getUuid(), new Diagnostic(Diagnostic.Level.INFO, logMessage),
                deployment.getDeploymentLogDocId());
    }
}
