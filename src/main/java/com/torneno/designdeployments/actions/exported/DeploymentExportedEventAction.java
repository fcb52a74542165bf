/*
 * Runs the export step of a deployment in two phases. prepare creates the event record, writes an
 * info line to the deployment log and sends a message token to one of two topics, chosen by
 * deployment type, so the export can be handled asynchronously. doExecute reloads the deployment
 * and picks a user to run as. It then performs the export as that user: it packages any plugin
 * jars, rebuilds the stored export request from the REQUESTED event, runs the export and saves its
 * counts on a successful event, then hands on to the next action. Failures at each stage go
 * through onFailure, which logs a localized error and records a failed event.
 */
package com.torneno.designdeployments.actions.exported;

import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.actions.finished.DeploymentFinishedEventAction;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.data.DeploymentPluginPackager;
import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.torneno.designdeployments.util.RunAsUserEscalator;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.object.action.ExportReaction;
import com.torneno.object.action.ExportResultFacade;
import com.torneno.object.action.export.ExportDetails;
import com.torneno.object.action.export.ExportRequest;
import com.torneno.security.changelog.AuditLocation;
import com.torneno.security.changelog.AuditLogLocationService;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public abstract class DeploymentExportedEventAction extends DeploymentEventAction {
    /**
     * Public action text that prepare passes to onFailure when creating or queueing the event
     * fails.
     */
    public static final String FAILED_ACTION_TEXT = "manual export";
    private static final String EXPORT_START_MESSAGE_KEY = "asyncManualExport.log.export.title";
    private static final String EXPORT_ERROR_KEY = "asyncManualExport.log.export.error";
    /**
     * Action text for failures in doExecute and performExport, as opposed to FAILED_ACTION_TEXT
     * used by prepare.
     */
    private static final String FAILED_EXPORT_ACTION_TEXT = "Export the deployment";
    private static final String EXPORT_QUEUE_KEY = "asyncManualExport.log.export.queue";
    private static final String EXPORT_START_KEY = "asyncManualExport.log.export.start";

    /**
     * exportReaction both runs the export and records its statistics. runAsUserEscalator runs
     * blocks as a named user. deploymentPluginPackager bundles plugin jars into one document.
     */
    private final ExportReaction exportReaction;
    private final RunAsUserEscalator runAsUserEscalator;
    private final DeploymentPluginPackager deploymentPluginPackager;

    public DeploymentExportedEventAction(
        DeploymentManager deploymentManager,
        ExportReaction exportReaction,
        DeploymentFinishedEventAction nextAction,
        int version,
        RunAsUserEscalator runAsUserEscalator,
        DeploymentPluginPackager deploymentPluginPackager) {
        // Registers this action for the EXPORTED event at the given version, with the finishing
        // action passed up as the action that follows it.
        super(deploymentManager, DeploymentEvent.EventName.EXPORTED, version, nextAction);
        this.exportReaction = exportReaction;
        this.runAsUserEscalator = runAsUserEscalator;
        this.deploymentPluginPackager = deploymentPluginPackager;
    }

    @Override
    protected String getSectionHeaderKey() {
        return EXPORT_START_MESSAGE_KEY;
    }

    @Override
    public DeploymentEvent prepare(Deployment deployment, DeploymentEvent.EventStatus previousEventStatus) {
        // Starts as null so that, if initializeDeploymentEvent throws, onFailure receives null and
        // prepare returns null. onFailure's own return value is not used here, so on a later
        // failure prepare still returns the initialized event.
        DeploymentEvent deploymentEvent = null;
        try {
            // initialize deployment event
            deploymentEvent = initializeDeploymentEvent(deployment);

            // queue deployment message for async handling
            DeploymentMessageToken deploymentMessageToken = new DeploymentMessageToken(
                deployment.getUuid(),
                deployment.getName(),
                deploymentEvent.getName().name(),
                deploymentEvent.getVersionId().intValue(),
                DeploymentHandlerType.NONE_HANDLER_ID
            );
            // The queue log line uses the token's toString as its message argument, so the log
            // records exactly what was sent.
            String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
                "text.java.com.torneno.core.design-deployments.resources",
                EXPORT_QUEUE_KEY,
                deploymentDocumentManager.getDeploymentLogLocale(),
                deploymentMessageToken.toString());
            deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, logMessage));
            // Only OUTGOING_FROM_EXTERNAL_SYSTEM goes to the external API topic. Every other type,
            // including null, goes to the manual topic.
            DeploymentMessageSender.MessageType exportKafkaTopic = deployment.getType() == Deployment.Type.OUTGOING_FROM_EXTERNAL_SYSTEM
                     ? DeploymentMessageSender.MessageType.DEPLOYMENT_EXPORT_FROM_EXTERNAL_API_TOPIC_V1
                    : DeploymentMessageSender.MessageType.DEPLOYMENT_EXPORT_FROM_MANUAL_TOPIC_V1;

            // Sending comes last, after the log line. If it throws, the catch below logs and
            // records a failed event, and the info line has already been written.
            deploymentManager.getDeploymentMessageSender(exportKafkaTopic).sendDeploymentMessage(deploymentMessageToken);
        } catch (Exception error) {
            onFailure(deployment, deploymentEvent, FAILED_ACTION_TEXT, error);
        }
        return deploymentEvent;
    }

    @Override
    public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent, String actionText, Exception error) {
        // The error text comes from EXPORT_ERROR_KEY, filled with the exception's localized
        // message.
        String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
            "text.java.com.torneno.core.design-deployments.resources",
            EXPORT_ERROR_KEY,
            deploymentDocumentManager.getDeploymentLogLocale(),
            error.getLocalizedMessage());
        // Logs by UUID and log document id rather than by the deployment object, as logDiagnostic
        // is called elsewhere in this class.
        this.deploymentDocumentManager
            .logDiagnostic(deployment.getUuid(), new Diagnostic(Diagnostic.Level.ERROR, error, errorMessage), deployment.getDeploymentLogDocId());
        return updateOrCreateFailedDeploymentEvent(deployment, latestDeploymentEvent, actionText, error);
    }

    /**
     * This method starts a legacy export, based on the content from an input {@link Deployment Deployment} and a
     * {@link DeploymentEvent DeploymentEvent}.
     * @param deployment The {@link Deployment Deployment} that contains all necessary content for the legacy export.
     * @param latestDeploymentEvent The {@link DeploymentEvent DeploymentEvent} for this export operation.
     * @return The {@link DeploymentEvent DeploymentEvent} returned by the next action, or the failed event.
     */
    @Override
    protected DeploymentEvent doExecute(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
        try {
            // call dbs to get latest copy of deployment
            Deployment savedDeployment = deploymentManager.getDeploymentService().get(deployment.getId());
            // Manual deployment types run as the requester. All other types run as the deployment
            // user.
            String username = savedDeployment.getType().isManual()
                                ? deploymentManager.getDeploymentRequesterUsername(savedDeployment)
                                : deploymentManager.getDeploymentUsername();

            // performExport catches its own exceptions and calls onFailure itself, so after a
            // failed export this method still goes on to activateNextAction. Only errors from the
            // reload, the user lookup, runAs itself or activateNextAction reach the catch below.
            runAsUserEscalator.runAs(username, () -> performExport(savedDeployment, latestDeploymentEvent));
            return activateNextAction(savedDeployment, latestDeploymentEvent);
        } catch (Exception error) {
            return onFailure(deployment, latestDeploymentEvent, FAILED_EXPORT_ACTION_TEXT, error);
        }
    }

    private void performExport(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
        try {
            logExportStartMessage(deployment);
            // Package plugin jars into a single document
            Set<DeploymentPlugin> deploymentPlugins = deployment.getDeploymentPlugins();
            // isEmpty is true for both null and empty sets, so without plugins no document is
            // built and pluginJarsDocId is left unchanged.
            if (!CollectionUtils.isEmpty(deploymentPlugins)) {
                // Passes one key per plugin; for example, two plugins give a list of two keys. The
                // returned id is set on the deployment object that is later handed to
                // updateDeploymentAndEvent.
                Long pluginJarsDocId = deploymentPluginPackager.buildPluginDoc(deployment.getName(),
                    deploymentPlugins.stream().map(DeploymentPlugin::getKey).collect(Collectors.toList()));
                deployment.setPluginJarsDocId(pluginJarsDocId);
            }

            // run export
            ExportRequest exportRequest = resolveExportRequest(deployment);
            ExportResultFacade exportResultFacade = runLegacyExport(exportRequest);
            // Reduces the facade to its three counts before the user switch below.
            ExportDetails exportDetails = processExportResults(exportResultFacade);
            // update deployment
            runAsUserEscalator.runAs(deploymentManager.getDeploymentUsername(), // run as deployment user to update the deployment
                () -> updateSuccessfulDeploymentEvent(deployment, latestDeploymentEvent, exportDetails));
        } catch (Exception error) {
            onFailure(deployment, latestDeploymentEvent, FAILED_EXPORT_ACTION_TEXT, error);
        }
    }

    private void logExportStartMessage(Deployment deployment) {
        String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
            "text.java.com.torneno.core.design-deployments.resources",
            EXPORT_START_KEY,
            deploymentDocumentManager.getDeploymentLogLocale(),
            deployment.getName()
        );
        deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));
    }


    /**
     * Reads all events of the deployment and takes the first REQUESTED one. If there is no such
     * event, or it has no export request, it throws DESIGN_DEPLOYMENT_NO_DATA carrying the
     * deployment UUID.
     */
    ExportRequest resolveExportRequest(Deployment deployment) throws Exception {
        // call dbs to retrieve event again to get the export request
        DeploymentEvent deploymentEvent = deploymentManager.getDeploymentService().getDeploymentEventsById(deployment.getId()).stream()
            .filter(event -> event.getName() == DeploymentEvent.EventName.REQUESTED)
            .findFirst()
            .orElseThrow(() -> new AppianException(ErrorCode.DESIGN_DEPLOYMENT_NO_DATA, deployment.getUuid()));
        ExportRequest exportRequest = deploymentEvent.getExportRequest();
        if (exportRequest == null) {
            throw new AppianException(ErrorCode.DESIGN_DEPLOYMENT_NO_DATA, deployment.getUuid());
        }
        // the stored export request doesn't carry the actual deployment, so we must add it here.
        exportRequest.setDeployment(deployment);
        return exportRequest;
    }


    /**
     * Copies the expected, successful and failed counts into ExportDetails in that order, for
     * example 10, 9 and 1.
     */
    ExportDetails processExportResults(ExportResultFacade exportResultFacade) {
        return new ExportDetails(
            exportResultFacade.getNumExpected(),
            exportResultFacade.getNumSuccess(),
            exportResultFacade.getNumFailed());
    }


    /**
     * Runs the export with the current audit log location and records export statistics whether or not it succeeded.
     */
    private ExportResultFacade runLegacyExport(ExportRequest exportRequest) throws Exception {
        // Captures the caller's audit location before the export, so it reflects the user set by
        // runAs. It may be an empty Optional.
        Optional<AuditLocation> auditLocation = AuditLogLocationService.getCurrentLocation();
        ExportResultFacade exportResultFacade = null;
        try {
            // The System.nanoTime reading is taken immediately before the call.
            exportResultFacade = exportReaction.executeExportAndProcessExportResult(exportRequest, System.nanoTime(), auditLocation);
        } finally {
            // Runs in finally, so statistics are recorded even when the export throws. The failure
            // flag is true when no facade was obtained, that is when the call threw or returned
            // null. After recording, the exception propagates to performExport.
            exportReaction.recordExportStatistics(exportRequest, exportResultFacade == null);
        }

        return exportResultFacade;
    }

    /**
     * Status and details are set on the event object first, so the single update call receives the
     * finished event along with the deployment and its plugin document id. EventStatus.AVAILABLE
     * is passed as the third argument.
     */
    private void updateSuccessfulDeploymentEvent(Deployment deployment, DeploymentEvent latestDeploymentEvent, ExportDetails exportDetails) {
        latestDeploymentEvent.setStatus(DeploymentEvent.EventStatus.SUCCESSFUL);
        latestDeploymentEvent.setExportDetails(exportDetails);
        deploymentManager.getDeploymentService().updateDeploymentAndEvent(deployment, latestDeploymentEvent, DeploymentEvent.EventStatus.AVAILABLE);
    }

}
