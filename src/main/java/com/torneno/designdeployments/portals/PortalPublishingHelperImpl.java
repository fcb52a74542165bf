/*
 * Runs the portal publishing step of a deployment. It works out which deployment portals the
 * deployment affects, stores that set on the deployment, and hands the set to a synchronous
 * publishing handler taken from the supplier. A reconciler of the affected-portals index is
 * created for each call and wired in as the publish observer, so each published portal reports its
 * true precedents to it. After every publish completes, the reconciler repairs the discrepancies
 * it found, all inside one tracing span.
 */
package com.torneno.designdeployments.portals;

import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.ix.PortalPublishingHelper;
import com.torneno.ix.diagnostics.ImportDiagnostics;
import com.torneno.portaldesigner.functions.publish.PublishObserver;
import com.torneno.portaldesigner.manager.AffectedPortalsCalculationMessageSender;
import com.torneno.portaldesigner.searchserver.AffectedPortalsSearchService;
import com.torneno.portals.LogAndStatusHelper;
import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;

import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public class PortalPublishingHelperImpl implements PortalPublishingHelper {

    private final PortalDependencyCalculator portalDependencyCalculator;
    private final Supplier<PortalSynchronousPublishingHandler> portalSynchronousPublishingHandlerFunction;
    private final AffectedPortalsSearchService affectedPortalsSearchService;
    private final AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender;

    public PortalPublishingHelperImpl(PortalDependencyCalculator portalDependencyCalculator,
                                      Supplier<PortalSynchronousPublishingHandler>
                                              algorithmImplSupplier,
                                      AffectedPortalsSearchService affectedPortalsSearchService,
                                      AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender) {
        this.portalDependencyCalculator = portalDependencyCalculator;
        this.portalSynchronousPublishingHandlerFunction = algorithmImplSupplier;
        this.affectedPortalsSearchService = affectedPortalsSearchService;
        this.affectedPortalsCalculationMessageSender = affectedPortalsCalculationMessageSender;
    }

    public void performPortalPublish(Deployment deployment,
                                     ImportDiagnostics diagnostics,
                                     LogAndStatusHelper logAndStatusHelper,
                                     String usernameForAuditLog) {
        // Created before the span and the publish so that the observer passed below and the final
        // reconcile call share one instance for this deployment.
        AffectedPortalsIndexReconciler portalIndexReconciler = createAffectedPortalsIndexReconciler();
        try (CloseableSpan span = TracingHelper.createCloseableSpan("PortalPublishingHelper")) {
            Set<DeploymentPortal> impactedDeploymentPortals = portalDependencyCalculator.getPortalDependencyResults(deployment, diagnostics);
            deployment.setDeploymentPortals(impactedDeploymentPortals);
            // The supplier is called on every publish, so each run uses whatever handler instance
            // it yields at that moment.
            portalSynchronousPublishingHandlerFunction.get().perform(impactedDeploymentPortals, logAndStatusHelper,
                    deployment.getCreatedTs(),
                    PortalDeploymentUtils.getSourceKeyForPortalMetrics(deployment),
                    Optional.of(adaptReconcilerToObservePublishes(portalIndexReconciler)),
                    usernameForAuditLog);
            // This must run after perform returns, because the precedents it compares are only
            // collected while portals publish. If perform throws, this step is skipped and the
            // span still closes.
            portalIndexReconciler.reconcileAndRepairDiscrepancies();
        }
    }

    private PublishObserver adaptReconcilerToObservePublishes(AffectedPortalsIndexReconciler reconciler) {
        // Adapts the reconciler to the observer interface by forwarding each portal UUID and its
        // precedents unchanged.
        return (portalUuid, precedents) -> reconciler.setTruePortalPrecedents(portalUuid, precedents);
    }

    AffectedPortalsIndexReconciler createAffectedPortalsIndexReconciler() {
        return new AffectedPortalsIndexReconciler(affectedPortalsSearchService, affectedPortalsCalculationMessageSender);
    }

}
