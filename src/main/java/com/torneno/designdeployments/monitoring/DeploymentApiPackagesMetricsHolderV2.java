/*
 * Supplies the packages action's v2 latency histogram and error counter from one lazily created
 * holder. The shared builders give both names the namespace, subsystem and v2 suffix.
 */
package com.torneno.designdeployments.monitoring;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class DeploymentApiPackagesMetricsHolderV2 implements DeploymentApiMetricsHolder {
    /**
     * The metrics register when the class loads.
     */
    private static final Histogram packagesTimerHistogram = DeploymentApiMetricsHolder.buildLatencyHistogram(PACKAGES_LATENCY_METRIC_NAME + V2_SUFFIX, PACKAGES_LATENCY_HELP_TEXT);
    /**
     * Unlike the histogram, this counter's help text also gets the rename suffix added by the
     * shared builder.
     */
    private static final Counter packagesErrorCounter = DeploymentApiMetricsHolder.buildErrorCounter(PACKAGES_ERROR_METRIC_NAME + V2_SUFFIX, PACKAGES_ERROR_HELP_TEXT);
    private static DeploymentApiPackagesMetricsHolderV2 metricsHolder = null;

    private DeploymentApiPackagesMetricsHolderV2() {
    }

    ;

    /**
     * Returns the same holder on every call after the first; the metrics do not depend on this
     * object existing.
     */
    public static DeploymentApiPackagesMetricsHolderV2 getInstance() {
        if (metricsHolder == null) {
            metricsHolder = new DeploymentApiPackagesMetricsHolderV2();
        }

        return metricsHolder;
    }

    @Override
    public Histogram getLatencyHistogram() {
        return packagesTimerHistogram;
    }

    @Override
    public Counter getErrorCounter() {
        return packagesErrorCounter;
    }
}
