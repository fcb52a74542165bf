/*
 * Twin of the v1 inspection holder, with the v2 suffix on both metric names, so the two versions
 * report separate series while sharing help text. getInstance builds the one holder on first use.
 */
package com.torneno.designdeployments.monitoring;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class DeploymentApiInspectMetricsHolderV2 implements DeploymentApiMetricsHolder {
    /**
     * The histogram and the counter both register as soon as this class initializes, even if
     * getInstance is never reached.
     */
    private static final Histogram inspectTimerHistogram = DeploymentApiMetricsHolder.buildLatencyHistogram(INSPECT_LATENCY_METRIC_NAME + V2_SUFFIX, INSPECT_LATENCY_HELP_TEXT);
    private static final Counter inspectErrorCounter = DeploymentApiMetricsHolder.buildErrorCounter(INSPECT_ERROR_METRIC_NAME + V2_SUFFIX, INSPECT_ERROR_HELP_TEXT);
    private static DeploymentApiInspectMetricsHolderV2 metricsHolder = null;

    private DeploymentApiInspectMetricsHolderV2() {
    }

    ;

    public static DeploymentApiInspectMetricsHolderV2 getInstance() {
        if (metricsHolder == null) {
            metricsHolder = new DeploymentApiInspectMetricsHolderV2();
        }

        return metricsHolder;
    }

    @Override
    public Histogram getLatencyHistogram() {
        return inspectTimerHistogram;
    }

    @Override
    public Counter getErrorCounter() {
        return inspectErrorCounter;
    }
}
