package com.torneno.designdeployments.portals;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.fn.looping.SleepAppianInternal;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.portaldesigner.functions.publish.PublishObserver;
import com.torneno.portaldesigner.monitoring.PortalPrometheusMetrics;
import com.torneno.portaldesigner.searchserver.PublishPortalsLockService;
import com.torneno.portals.LogAndStatusHelper;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.tracing.TracingHelper;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class performs the bulk publishing work required to update portals impacted by some particular deployment.
 * It is a simple algorithm that uses PortalOperationContainers, exposing them all to some final completion logic.
 * <p>
 * PortalOperationContainers are exposed by PortalOperationContainerSuppliers, applied in order of their priority, each handling
 * the DeploymentPortals whose status it supports. Any instances are then run through the completion logic.
 *
 * Note: the algorithm itself doesn't treat duplicate actions for a given Portal specially.
 */
public class PortalSynchronousPublishingHandler {

    private final PortalAdministrationService portalAdministrationService;
    private final List<PortalOperationContainerSupplier> prioritizedSupplierList;
    private final PortalPrometheusMetrics portalPrometheusMetrics;
    private final PublishPortalsLockService lockService;

    //15 min
    static final long TIMEOUT_PORTAL_EVENT_CHECK_MS = 15 * 60 * 1000;

    private static final String PORTAL_SUMMARY_HEADER_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.summaryHeader";
    private static final String PORTAL_SUMMARY_DATA_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.summaryData";
    private static final String PORTAL_SUMMARY_TIME_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.summaryTime";
    private static final String PORTAL_SUMMARY_FOOTER_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.summaryFooter";
    static final String PORTAL_ACCESS_ERROR_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.portalAccessError";
    static final String PORTAL_PUBLISH_ERROR_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.publishError";
    static final String PORTAL_START_PUBLISH_OR_UPDATE_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.startPublishing";
    static final String PORTAL_START_UNPUBLISH_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.startUnpublishing";
    static final String PORTAL_UNPUBLISH_ERROR_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.unpublishError";
    static final String FAILED_FINISH_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.error";

    private static final Logger LOG = LoggerFactory.getLogger(PortalSynchronousPublishingHandler.class);

    public PortalSynchronousPublishingHandler(
            PortalAdministrationService portalAdministrationService,
            List<PortalOperationContainerSupplier> supplierList,
            PortalPrometheusMetrics portalPrometheusMetrics,
            PublishPortalsLockService lockService) {
        this.portalAdministrationService = portalAdministrationService;
        // Sorted once here so perform always applies suppliers in ascending priority order.
        this.prioritizedSupplierList = supplierList.stream()
                .sorted(Comparator.comparing(PortalOperationContainerSupplier::getPriorityOrder))
                .collect(Collectors.toList());
        this.portalPrometheusMetrics = portalPrometheusMetrics;
        this.lockService = lockService;
    }


    /**
     * @param deploymentPortalSet           A {@link Set} of {@link DeploymentPortal} instances to consider publishing.
     * @param logAndStatusHelper            A {@link LogAndStatusHelper} helper instance for
     *                                      log writing and tracking status for a {@link DeploymentPortal}.
     * @param deploymentStartTimeMillis     The system time in millis at which the enclosing Deployment that resulted in
     *                                      this publish request was created; used for the deployment penalty metric.
     * @param productMetricsSourceKey       An optional productMetricsSourceKey - see
     *                                      ProductMetricsAggregatedDataCollector
     * @param publishObserver               An optional PublishObserver notified during the publishing
     * @param usernameForAuditLog           The username of the user who initiated deployment/auto-publish to use in
     *                                      audit log
     */
    public void perform(Set<DeploymentPortal> deploymentPortalSet,
                        LogAndStatusHelper logAndStatusHelper,
                        long deploymentStartTimeMillis,
                        Optional<String> productMetricsSourceKey,
                        Optional<PublishObserver> publishObserver,
                        String usernameForAuditLog) {

        long startTimeMs = getStartTimeMs();
        List<PortalOperationContainer> portalOperationContainers = new ArrayList<>();
        PortalPublishingStats stats = new PortalPublishingStats();
        // Grab the Portal Operation Containers for the final algorithm steps in completing Portals
        for (PortalOperationContainerSupplier supplier : prioritizedSupplierList) {
            for (DeploymentPortal deploymentPortal : deploymentPortalSet) {
                if (supplier.getSupportedStatus() == deploymentPortal.getDeploymentPortalStatus()) {
                    PortalOperationContainer portalOperationContainer = supplier.applyAction(
                            portalAdministrationService,
                            deploymentPortal,
                            logAndStatusHelper,
                            stats,
                            productMetricsSourceKey,
                            publishObserver,
                            usernameForAuditLog);
                    if (portalOperationContainer != null) {
                        portalOperationContainers.add(portalOperationContainer);
                    }
                }
            }
        }
        // Final algorithm state. This is where outcomes are completed
        completeAllPortalOperations(portalOperationContainers, stats, startTimeMs, TIMEOUT_PORTAL_EVENT_CHECK_MS);
        long finishTimeMs = getFinishTimeMs();
        productMetricsSourceKey.ifPresent(sourceKey -> {
            ProductMetricsAggregatedDataCollector.recordData(
                    sourceKey + ".publishTimeMs",
                    finishTimeMs - startTimeMs
            );
        });
        TracingHelper.setTag("portalsPublish", stats.countOfSuccessfulPublish);
        TracingHelper.setTag("portalsUnpublish", stats.countOfSuccessfulUnpublish);
        TracingHelper.setTag("portalsFailedPublish", stats.countOfFailedPublish);
        TracingHelper.setTag("portalsFailedUnpublish", stats.countOfFailedUnpublish);
        addPortalSummaryToLogs(stats, logAndStatusHelper, finishTimeMs - startTimeMs);
        logPrometheusMetrics(stats, deploymentStartTimeMillis);
    }

    long getStartTimeMs() {
        return System.currentTimeMillis();
    }

    long getFinishTimeMs() {
        return System.currentTimeMillis();
    }

    /**
     * Blocks until every container reaches a final outcome; since the timeout uses the batch start
     * time, later containers can time out after little waiting of their own.
     */
    void completeAllPortalOperations(List<PortalOperationContainer> portalOperationContainers,
                                     PortalPublishingStats stats,
                                     long startTimeMs,
                                     long timeout) {
        for (PortalOperationContainer operationContainer : portalOperationContainers) {
            // Refreshed once per container so the publish lock stays held while long polls run; a
            // failed refresh is only logged.
            updateIxHeartbeatForPublish();

            boolean isPortalOperationFinished = false;
            // Loops until the container finishes or times out; if failWithTimeout returns false
            // the loop keeps calling it without sleeping.
            while (!isPortalOperationFinished) {
                isPortalOperationFinished = checkStatusForPortal(operationContainer, startTimeMs, stats, timeout);
            }
        }
    }

    void updateIxHeartbeatForPublish() {
        try {
            lockService.updateHeartbeat();
        } catch (Exception e) {
            LOG.error("Failed to update the heartbeat for portal publishing", e);
        }
    }

    /**
     * Executes callback functions for publish/unpublish events upon completion. Can also return that 'final' publish/unpublish action
     * before the timeout is reached, if any portals fail to publish or unpublish. Failure to reach a final outcome before timeout
     * results in callbacks for time out and final logging.
     */
    private boolean checkStatusForPortal(PortalOperationContainer portalOperationContainer,
                                         long startTimeMs,
                                         PortalPublishingStats stats,
                                         Long pasTimeoutMs) {
        // A failed state ends the operation without asking the container to calculate its status.
        boolean isPortalOperationFinished = portalOperationContainer.checkIfInFailedState() || portalOperationContainer.calculateStatus();
        if (!isPortalOperationFinished) {
            if (System.currentTimeMillis() - startTimeMs > pasTimeoutMs) {
                isPortalOperationFinished = portalOperationContainer.failWithTimeout();
            } else {
                // Polls every 5 seconds, so up to about 180 checks fit inside the 15 minute
                // window.
                SleepAppianInternal.sleep(5000);
            }
        }
        if (isPortalOperationFinished) {
            // Called exactly once per finished container, which is where final outcomes are added
            // to the stats.
            portalOperationContainer.onFinalCall(stats);
        }
        return isPortalOperationFinished;
    }

    void addPortalSummaryToLogs(PortalPublishingStats stats,
                                LogAndStatusHelper logAndStatusHelper,
                                long completionTimeMs) {
        // Same counters as hasPortals, so no summary is logged when only timeouts occurred.
        if (stats.countOfSuccessfulPublish + stats.countOfSuccessfulUnpublish +
                stats.countOfFailedPublish + stats.countOfFailedUnpublish + stats.countOfFailWhalePublish == 0) {
            return;
        }
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            pw.print(logAndStatusHelper.getMessage(PORTAL_SUMMARY_HEADER_KEY));
            pw.print(logAndStatusHelper.getMessage(PORTAL_SUMMARY_DATA_KEY,
                    Integer.toString(stats.countOfSuccessfulPublish),
                    Integer.toString(stats.countOfFailWhalePublish),
                    Integer.toString(stats.countOfFailedPublish),
                    Integer.toString(stats.countOfSuccessfulUnpublish),
                    Integer.toString(stats.countOfFailedUnpublish)));
            pw.print(logAndStatusHelper.getMessage(PORTAL_SUMMARY_FOOTER_KEY));
            // Example: 12345 ms becomes 12.35 seconds in the summary.
            double completionTimeSec = completionTimeMs / 1000.0;
            pw.print(logAndStatusHelper.getMessage(PORTAL_SUMMARY_TIME_KEY, String.format("%.2f", completionTimeSec)));
        }
        logAndStatusHelper.logMessage(Diagnostic.Level.INFO, sw.toString());
    }


    private void logPrometheusMetrics(PortalPublishingStats stats,
                                      long deploymentStartTimeMillis) {
        if (!stats.hasPortals()) {
            // Never publish portal-related metrics when there are no portals
            return;
        }
        // Measured from stats creation, that is from the start of perform, not from deployment
        // creation.
        long millisToPublish = System.currentTimeMillis() - stats.currentTimeMillisAtBirth;
        portalPrometheusMetrics.getDeploymentPublishDurationInSecondsHistogram().observe(millisToPublish / (double) 1000);

        double publishPenalty = portalPrometheusMetrics.computePortalDeploymentPenalty(
                deploymentStartTimeMillis, stats.currentTimeMillisAtBirth);
        // Negative penalties are skipped, so only non-negative values reach the histogram.
        if (publishPenalty >= 0) {
            portalPrometheusMetrics.getDeploymentPublishPenaltyFactorHistogram().observe(publishPenalty);
        }

        // Timeouts and fail-whale publishes are not included in this failure counter.
        int numPasErrors = stats.countOfFailedPublish + stats.countOfFailedUnpublish;
        if (numPasErrors > 0) {
            portalPrometheusMetrics.getDeploymentPasFailureCounter().inc(numPasErrors);
        }
    }

}
