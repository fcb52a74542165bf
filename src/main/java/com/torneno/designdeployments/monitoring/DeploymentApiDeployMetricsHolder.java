/*
 * Gives out the deploy action's v1 latency histogram and error counter through one lazily created
 * holder. Both metrics are built and registered by the interface helpers when the class
 * initializes, before getInstance is ever called.
 */
package com.torneno.designdeployments.monitoring;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class DeploymentApiDeployMetricsHolder implements DeploymentApiMetricsHolder {
  /**
   * The v1 suffix keeps these names apart from the v2 holder's, since the default registry rejects
   * a duplicate name.
   */
  private static final Histogram deployTimerHistogram = DeploymentApiMetricsHolder.buildLatencyHistogram(DPL_LATENCY_METRIC_NAME + V1_SUFFIX, DPL_LATENCY_HELP_TEXT);
  private static final Counter deployErrorCounter = DeploymentApiMetricsHolder.buildErrorCounter(DPL_ERROR_METRIC_NAME + V1_SUFFIX, DPL_ERROR_HELP_TEXT);
  private static DeploymentApiDeployMetricsHolder metricsHolder = null;

  private DeploymentApiDeployMetricsHolder() {};

  public static DeploymentApiDeployMetricsHolder getInstance() {
    if (metricsHolder == null) {
      metricsHolder = new DeploymentApiDeployMetricsHolder();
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
