/*
 * Has the same shape as the v1 deploy holder but registers its histogram and counter under the v2
 * suffix, so v1 and v2 deploy traffic form separate series. getInstance creates the single holder
 * on its first call and returns that holder afterward.
 */
package com.torneno.designdeployments.monitoring;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class DeploymentApiDeployMetricsHolderV2 implements DeploymentApiMetricsHolder {
    private static final Histogram deployTimerHistogram = DeploymentApiMetricsHolder.buildLatencyHistogram(DPL_LATENCY_METRIC_NAME + V2_SUFFIX, DPL_LATENCY_HELP_TEXT);
    private static final Counter deployErrorCounter = DeploymentApiMetricsHolder.buildErrorCounter(DPL_ERROR_METRIC_NAME + V2_SUFFIX, DPL_ERROR_HELP_TEXT);
    private static DeploymentApiDeployMetricsHolderV2 metricsHolder = null;

    private DeploymentApiDeployMetricsHolderV2() {
    }

    ;

    /**
     * The metrics exist from class load on; only the holder object is created lazily here.
     */
    public static DeploymentApiDeployMetricsHolderV2 getInstance() {
        if (metricsHolder == null) {
            metricsHolder = new DeploymentApiDeployMetricsHolderV2();
        }

        return metricsHolder;
    }

    @Override
    public Histogram getLatencyHistogram() {
        return deployTimerHistogram;
    }

    @Override
    public Counter getErrorCounter() {
        return deployErrorCounter;
    }
}
