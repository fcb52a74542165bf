/*
 * Supplies the export action's v2 latency histogram and error counter through one lazily created
 * holder. The two metrics are static, so every caller of getLatencyHistogram and getErrorCounter
 * records into the same series.
 */
package com.torneno.designdeployments.monitoring;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class DeploymentApiExportMetricsHolderV2 implements DeploymentApiMetricsHolder {
    /**
     * Registered at class initialization; building this same name a second time in the default
     * registry would make register() throw.
     */
    private static final Histogram exportTimerHistogram = DeploymentApiMetricsHolder.buildLatencyHistogram(EXPORT_LATENCY_METRIC_NAME + V2_SUFFIX, EXPORT_LATENCY_HELP_TEXT);
    private static final Counter exportErrorCounter = DeploymentApiMetricsHolder.buildErrorCounter(EXPORT_ERROR_METRIC_NAME + V2_SUFFIX, EXPORT_ERROR_HELP_TEXT);
    private static DeploymentApiExportMetricsHolderV2 metricsHolder = null;

    private DeploymentApiExportMetricsHolderV2() {
    }

    ;

    public static DeploymentApiExportMetricsHolderV2 getInstance() {
        if (metricsHolder == null) {
            metricsHolder = new DeploymentApiExportMetricsHolderV2();
        }

        return metricsHolder;
    }

    @Override
    public Histogram getLatencyHistogram() {
        return exportTimerHistogram;
    }

    @Override
    public Counter getErrorCounter() {
        return exportErrorCounter;
    }
}
