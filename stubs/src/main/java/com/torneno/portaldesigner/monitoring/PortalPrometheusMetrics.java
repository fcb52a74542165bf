// Host stand-in: the portal designer's Prometheus metrics of publishing during deployments.
package com.torneno.portaldesigner.monitoring;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public class PortalPrometheusMetrics {
  private final Histogram deploymentPublishDurationInSeconds;
  private final Histogram deploymentPublishPenaltyFactor;
  private final Counter deploymentPasFailureCounter;

  public PortalPrometheusMetrics(CollectorRegistry registry) {
    deploymentPublishDurationInSeconds = Histogram.build()
      .name("appian_portals_deployment_publish_duration_seconds")
      .help("Time to publish and unpublish the portals of a deployment")
      .buckets(1, 5, 15, 30, 60, 120, 300, 600, 900)
      .register(registry);
    deploymentPublishPenaltyFactor = Histogram.build()
      .name("appian_portals_deployment_publish_penalty_factor")
      .help("Share of a deployment's time spent before its portals started publishing")
      .buckets(0.1, 0.25, 0.5, 0.75, 0.9, 1)
      .register(registry);
    deploymentPasFailureCounter = Counter.build()
      .name("appian_portals_deployment_pas_failures_total")
      .help("Portal publishes and unpublishes that failed during deployments")
      .register(registry);
  }

  public Histogram getDeploymentPublishDurationInSecondsHistogram() {
    return deploymentPublishDurationInSeconds;
  }

  public Histogram getDeploymentPublishPenaltyFactorHistogram() {
    return deploymentPublishPenaltyFactor;
  }

  public Counter getDeploymentPasFailureCounter() {
    return deploymentPasFailureCounter;
  }

  /**
   * The share of the time from the deployment's start until now that passed before publishing started; negative when
   * the times are out of order.
   */
  public double computePortalDeploymentPenalty(long deploymentStartTimeMillis, long publishStartTimeMillis) {
    long total = System.currentTimeMillis() - deploymentStartTimeMillis;
    long waited = publishStartTimeMillis - deploymentStartTimeMillis;
    if (total <= 0 || waited < 0) {
      return -1;
    }
    return Math.min(1.0, waited / (double) total);
  }
}
