/*
 * Registers one Prometheus histogram for deployment history load time in seconds. Callers start a
 * timer here and must observe it to record a duration.
 */
package com.torneno.designdeployments.util;

import io.prometheus.client.Histogram;

public final class DeploymentMetricsHelper {
  private DeploymentMetricsHelper() {
    /* no-op */
  }

  public static final String APPIAN_NAMESPACE = "appian";
  public static final String DEPLOYMENT_SUBSYSTEM = "deployment";
  /**
   * Built once at class load. A 1.5-second load lands in the 2-second and higher buckets.
   */
  private static final Histogram deploymentHistoryLoadHistogram = Histogram.build()
      .namespace(APPIAN_NAMESPACE)
      .subsystem(DEPLOYMENT_SUBSYSTEM)
      .name("deployment_load_action_latency_v1")
      .help("Deployment History load duration in seconds")
      .buckets(0.1, 0.5, 1, 2)
      .register();

  public static Histogram.Timer startDeploymentHistoryTimer() {
    return deploymentHistoryLoadHistogram.startTimer();
  }
}
