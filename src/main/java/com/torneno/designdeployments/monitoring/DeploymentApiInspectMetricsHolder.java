/*
 * Gives out the inspection action's v1 latency histogram and error counter through one lazily
 * created holder. The static metrics are registered with the default registry once, when the class
 * initializes.
 */
package com.torneno.designdeployments.monitoring;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class DeploymentApiInspectMetricsHolder implements DeploymentApiMetricsHolder {
  /**
   * Buckets come from buildLatencyHistogram: 0.1, 1, 2 and 5 seconds, so a 3 second inspection
   * counts under 5.
   */
  private static final Histogram inspectTimerHistogram = DeploymentApiMetricsHolder.buildLatencyHistogram(INSPECT_LATENCY_METRIC_NAME + V1_SUFFIX, INSPECT_LATENCY_HELP_TEXT);
  private static final Counter inspectErrorCounter = DeploymentApiMetricsHolder.buildErrorCounter(INSPECT_ERROR_METRIC_NAME + V1_SUFFIX, INSPECT_ERROR_HELP_TEXT);
  private static DeploymentApiInspectMetricsHolder metricsHolder = null;

  private DeploymentApiInspectMetricsHolder() {};

  public static DeploymentApiInspectMetricsHolder getInstance() {
    if (metricsHolder == null) {
      metricsHolder = new DeploymentApiInspectMetricsHolder();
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
