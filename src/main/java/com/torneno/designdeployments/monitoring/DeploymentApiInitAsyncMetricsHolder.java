/*
 * Holds only a v1 latency histogram for initiating asynchronous imports, behind a lazily created
 * single holder; no error counter is built here.
 */
package com.torneno.designdeployments.monitoring;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public final class DeploymentApiInitAsyncMetricsHolder implements DeploymentApiMetricsHolder {
  private static final Histogram initAsyncTimerHistogram = DeploymentApiMetricsHolder.buildLatencyHistogram(INIT_ASYNC_METRIC_NAME + V1_SUFFIX, INIT_ASYNC_HELP_TEXT);
  private static DeploymentApiInitAsyncMetricsHolder metricsHolder = null;

  private DeploymentApiInitAsyncMetricsHolder() {};

  public static DeploymentApiInitAsyncMetricsHolder getInstance() {
    if (metricsHolder == null) {
      metricsHolder = new DeploymentApiInitAsyncMetricsHolder();
    }

    return metricsHolder;
  }

  @Override
  public Histogram getLatencyHistogram() {
    return initAsyncTimerHistogram;
  }

  /**
   * Callers get null here, so code that increments error counters through the interface must check
   * the result before calling inc().
   */
  @Override
  public Counter getErrorCounter() {
    // No error counter is kept for this action.
    return null;
  }
}
