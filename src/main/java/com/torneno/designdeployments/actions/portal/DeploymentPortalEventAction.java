/*
 * Runs the portal step of a deployment when the "ae.public-portals.portal-management" toggle is
 * on: it creates the step's event, publishes or unpublishes the deployment's portals through a
 * supplied synchronous publishing handler, and then reconciles the affected-portals index against
 * the precedents each publish reports. prepare sets up the event and calls the inherited execute;
 * doExecute, the override, does the publishing, persists the event and advances to the next action
 * unless the event ended FAILED. Errors go through onFailure, which logs a localized error,
 * records a failed event, notifies the target and queues a status message. Whether the source
 * environment reports portal-event support decides which next-step and status path is taken.
 */
package com.torneno.designdeployments.actions.portal;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.actions.finished.DeploymentFinishedEventAction;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.portals.AffectedPortalsIndexReconciler;
import com.torneno.designdeployments.portals.DeploymentLogAndStatusHelper;
import com.torneno.designdeployments.portals.PortalDeploymentUtils;
import com.torneno.designdeployments.portals.PortalSynchronousPublishingHandler;
import com.torneno.designdeployments.util.RunAsUserEscalator;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.portaldesigner.functions.publish.PublishObserver;
import com.torneno.portaldesigner.manager.AffectedPortalsCalculationMessageSender;
import com.torneno.portaldesigner.searchserver.AffectedPortalsSearchService;
import com.torneno.portals.LogAndStatusHelper;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;

import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public class DeploymentPortalEventAction extends DeploymentEventAction {

    /**
     * Bundle keys resolved against the design-deployments resource bundle in the deployment log's
     * locale; this one heads the portal section of the deployment log.
     */
    private static final String PUBLISH_PORTALS_SECTION_HEADER_KEY = "deployAcrossEnvironments.log.publishPortalsTitle";
    static final String PORTAL_START_PUBLISH_OR_UPDATE_KEY =
            "deployAcrossEnvironments.log.autopublishOrUnpublish.startPublishing";
    static final String PORTAL_PUBLISH_ERROR_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.publishError";
    static final String PORTAL_START_UNPUBLISH_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.startUnpublishing";
    static final String PORTAL_UNPUBLISH_ERROR_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.unpublishError";

    /**
     * Passed as the action text by the three-argument onFailure overload to the four-argument one.
     */
    protected static final String FAILED_ACTION_TEXT = "publish/unpublish portals";
    protected static final String FAILED_FINISH_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.error";

    private final FeatureToggleClient featureToggleClient;
    private final ConnectedEnvironmentsService connectedEnvironmentsService;
    private final DeploymentNotifier deploymentNotifier;
    private final RunAsUserEscalator runAsUserEscalator;
    /**
     * A supplier rather than a handler, so a handler is fetched with get() on each run that has
     * portals to process.
     */
    private final Supplier<PortalSynchronousPublishingHandler> portalSynchronousPublishingHandlerFunction;
    private final AffectedPortalsSearchService affectedPortalsSearchService;
    private final AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender;

    protected DeploymentPortalEventAction(DeploymentManager deploymentManager,
                                          int version,
                                          DeploymentFinishedEventAction nextEvent,
                                          FeatureToggleClient featureToggleClient,
                                          ConnectedEnvironmentsService connectedEnvironmentsService,
                                          DeploymentNotifier deploymentNotifier,
                                          RunAsUserEscalator runAsUserEscalator,
                                          Supplier<PortalSynchronousPublishingHandler> portalSynchronousPublishingHandlerFunction,
                                          AffectedPortalsSearchService affectedPortalsSearchService,
                                          AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender) {
        // Registers this action as the PORTAL_PUBLISHED event at the given version, with the
        // finished action as the next event in the chain.
        super(deploymentManager, DeploymentEvent.EventName.PORTAL_PUBLISHED, version, nextEvent);
        this.featureToggleClient = featureToggleClient;
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        this.deploymentNotifier = deploymentNotifier;
        this.runAsUserEscalator = runAsUserEscalator;
        this.portalSynchronousPublishingHandlerFunction = portalSynchronousPublishingHandlerFunction;
        this.affectedPortalsSearchService = affectedPortalsSearchService;
        this.affectedPortalsCalculationMessageSender = affectedPortalsCalculationMessageSender;
    }

    @Override
    public DeploymentEvent prepare(Deployment deployment, DeploymentEvent.EventStatus previousEventStatus) {
        // With the toggle off, no portal event is created at all; the next event's preparation
        // result is returned instead, so the chain skips straight past this step.
        if (!featureToggleClient.isFeatureEnabled("ae.public-portals.portal-management")) {
            return prepareNextEvent(deployment, previousEventStatus);
        }

        // Starts as null so that if initializeDeploymentEvent throws, onFailure receives null and
        // prepare returns null, because prepare returns this variable rather than onFailure's
        // result.
        DeploymentEvent deploymentEvent = null;
        try {
            deploymentEvent = initializeDeploymentEvent(deployment);
            execute(deployment);
        } catch (Exception error) {
            onFailure(deployment, deploymentEvent, error);
        }

        return deploymentEvent;
    }

    @Override
    protected DeploymentEvent doExecute(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
        try {
            // Manual deployments attribute the publish to the requester, others to the deployment
            // user.
            String usernameForAuditLog = getUsernameForImport(deployment);
            performAutoPublishOrUnpublish(deployment, latestDeploymentEvent, usernameForAuditLog);
            // Persisted only after publishing, so the event has already been set to SKIPPED,
            // SUCCESSFUL or FAILED; the check below reads that status to decide whether to
            // advance.
            deploymentManager.getDeploymentService()
                    .updateDeploymentAndEvent(deployment, latestDeploymentEvent, DeploymentEvent.EventStatus.AVAILABLE);
            if (latestDeploymentEvent.getStatus() != DeploymentEvent.EventStatus.FAILED) {
                // Sources that report portal-event support get the next action activated with a
                // notification through UPDATE_WITH_CONTENT_HANDLER_ID; others get a plain
                // activation.
                if (isPortalEventSupportedOnSource(deployment)) {
                    activateNextActionWithNotification(deployment, latestDeploymentEvent,
                            DeploymentHandlerType.UPDATE_WITH_CONTENT_HANDLER_ID);
                } else {
                    activateNextAction(deployment, latestDeploymentEvent);
                }
            }
            return latestDeploymentEvent;
        } catch (Exception error) {
            // Any exception here, including one thrown by the activation calls, ends in onFailure,
            // and its failed event becomes this method's result.
            return onFailure(deployment, latestDeploymentEvent, error);
        }
    }

    void performAutoPublishOrUnpublish(Deployment deployment, DeploymentEvent latestDeploymentEvent, String usernameForAuditLog) {
        Set<DeploymentPortal> deploymentPortalsSet = deployment.getDeploymentPortals();
        // A null or empty portal set marks the event SKIPPED without touching the handler, the
        // reconciler or tracing.
        if (deploymentPortalsSet == null || deploymentPortalsSet.isEmpty()) {
            latestDeploymentEvent.setStatus(DeploymentEvent.EventStatus.SKIPPED);
        } else {
            // A new reconciler each run, so the precedents it collects belong only to this
            // deployment's publishes.
            AffectedPortalsIndexReconciler portalIndexReconciler = createAfectedPortalsIndexReconciler();
            // try-with-resources closes the span even when publishing or reconciliation throws;
            // the exception still propagates to doExecute's catch.
            try (CloseableSpan span = TracingHelper.createCloseableSpan("PortalEventAction")) {
                // The helper is built around this action, the deployment and its event; the FAILED
                // check after this block reads whatever status the event holds once the handler
                // returns.
                LogAndStatusHelper logAndStatusHelper = new DeploymentLogAndStatusHelper(this,
                        deployment,
                        latestDeploymentEvent,
                        deploymentDocumentManager);
                // Publishes or unpublishes the deployed portals; the reconciler observes each publish's precedents.
                portalSynchronousPublishingHandlerFunction.get().perform(deploymentPortalsSet,
                        logAndStatusHelper,
                        deployment.getCreatedTs(),
                        PortalDeploymentUtils.getSourceKeyForPortalMetrics(deployment),
                        Optional.of(adaptReconcilerToObservePublishes(portalIndexReconciler)),
                        usernameForAuditLog);
                // Bring the affected-portals index in line with the precedents observed during publishing.
                portalIndexReconciler.reconcileAndRepairDiscrepancies();
            }

            // Promotes to SUCCESSFUL only when nothing marked the event FAILED during publishing,
            // so a failure recorded mid-run is kept.
            if (latestDeploymentEvent.getStatus() != DeploymentEvent.EventStatus.FAILED) {
                latestDeploymentEvent.setStatus(DeploymentEvent.EventStatus.SUCCESSFUL);
            }
        }
    }

    public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent, Exception error) {
        return onFailure(deployment, latestDeploymentEvent, FAILED_ACTION_TEXT, error);
    }

    @Override
    protected String getSectionHeaderKey() {
        return PUBLISH_PORTALS_SECTION_HEADER_KEY;
    }

    /**
     * INFO-level shortcut that logs to the deployment that owns the given portal.
     */
    void logMessage(DeploymentPortal deploymentPortal, String messageKey, String... messageArgs) {
        logMessage(deploymentPortal, Diagnostic.Level.INFO, messageKey, messageArgs);
    }

    /**
     * The (Object[]) cast hands the String array to the bundle lookup as the varargs array itself,
     * so each element fills one placeholder instead of the whole array filling the first.
     */
    void logMessage(Deployment deployment, Diagnostic.Level level, String messageKey, String... messageArgs) {
        String message = ResourceFromBundleAppianInternal.getInternationalizedValue(
                "text.java.com.torneno.core.design-deployments.resources",
                messageKey,
                deploymentDocumentManager.getDeploymentLogLocale(),
                (Object[]) messageArgs);
        deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(level, message));
    }

    private void logMessage(DeploymentPortal deploymentPortal, Diagnostic.Level level, String messageKey, String[] messageArgs) {
        logMessage(deploymentPortal.getDeployment(), level, messageKey, messageArgs);
    }

    @Override
    public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent, String actionText, Exception error) {
        // The error's localized message is the only argument to FAILED_FINISH_KEY.
        String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
                "text.java.com.torneno.core.design-deployments.resources",
                FAILED_FINISH_KEY,
                deploymentDocumentManager.getDeploymentLogLocale(),
                new Object[]{error.getLocalizedMessage()});
        Diagnostic logMessage = new Diagnostic(Diagnostic.Level.ERROR, error, errorMessage);
        deploymentDocumentManager.logDiagnostic(deployment, logMessage);
        // latestDeploymentEvent is null when prepare failed during initialization; the helper
        // receives it as is.
        DeploymentEvent failedEvent = updateOrCreateFailedDeploymentEvent(deployment, latestDeploymentEvent, actionText, error);

        // The target is notified before any status message is queued for the source.
        deploymentNotifier.notifyThatDeploymentFinishedOnTarget(deployment, failedEvent);

        // A source with portal-event support receives the failed event itself; otherwise a
        // separate FINISHED success event is created and persisted, and that event is queued
        // instead, while the failed event is still returned.
        if (isPortalEventSupportedOnSource(deployment)) {
            queueStatusMessage(deployment, failedEvent, DeploymentHandlerType.STATUS_HANDLER_ID);
        } else {
            DeploymentEvent finishedEvent = DeploymentEvent.successEventBuilder(DeploymentEvent.EventName.FINISHED,
                    deployment).build();
            deploymentManager.getDeploymentService().createDeploymentEvent(deployment, finishedEvent);
            queueStatusMessage(deployment, finishedEvent, DeploymentHandlerType.STATUS_HANDLER_ID);
        }

        return failedEvent;
    }

    private boolean isPortalEventSupportedOnSource(Deployment deployment) {
        Long remoteEnvId = deployment.getRemoteEnvId();
        // A negative remote environment id, for example -1, returns false without asking the
        // connected-environments service.
        if (remoteEnvId < 0L) {
            return false;
        }
        try {
            // Capabilities are looked up under UPDATE_HANDLER_ID's handler id, and support means
            // the returned collection contains "PORTAL_EVENT_SUPPORTED".
            String feature = DeploymentHandlerType.UPDATE_HANDLER_ID.getHandlerId();
            return connectedEnvironmentsService.getEnvironmentFeatureCapabilities(remoteEnvId, feature)
                    .contains("PORTAL_EVENT_SUPPORTED");
        } catch (Exception e) {
            // A failed lookup is logged as an error under the sendStatus.error key and counts as
            // unsupported, so callers take the plain-activation or FINISHED-event path.
            Diagnostic logMessage = new Diagnostic(Diagnostic.Level.ERROR, e, ResourceFromBundleAppianInternal.getInternationalizedValue(
                    "text.java.com.torneno.core.design-deployments.resources", "deployAcrossEnvironments.log.sendStatus.error",
                    deploymentDocumentManager.getDeploymentLogLocale(), e.getLocalizedMessage()));
            deploymentDocumentManager.logDiagnostic(deployment, logMessage);
            return false;
        }
    }

    /**
     * Returns the username to attribute the import to: the requester for manual deployments,
     * otherwise the deployment user.
     */
    String getUsernameForImport(Deployment deployment) {
        return deployment.getType().isManual() ?
                deploymentManager.getDeploymentRequesterUsername(deployment) :
                deploymentManager.getDeploymentUsername();
    }

    private PublishObserver adaptReconcilerToObservePublishes(AffectedPortalsIndexReconciler reconciler) {
        // Each publish reports a portal uuid and its precedents; forwarding them gives the
        // reconciler the true precedents before reconcileAndRepairDiscrepancies runs.
        return (portalUuid, precedents) -> reconciler.setTruePortalPrecedents(portalUuid, precedents);
    }

    /**
     * Package-private and non-final, so a class in this package can override it to supply another
     * reconciler.
     */
    AffectedPortalsIndexReconciler createAfectedPortalsIndexReconciler() {
        return new AffectedPortalsIndexReconciler(affectedPortalsSearchService, affectedPortalsCalculationMessageSender);
    }

}
