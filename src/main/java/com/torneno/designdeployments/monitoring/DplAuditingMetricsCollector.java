/*
 * Collects DPL audit-retrieval metrics through one shared instance created at class load: a
 * counter for source-side timeouts and two histograms for audit fetch latency on targets and on
 * the source. The constructor passes the dpl subsystem to the base collector and builds each
 * metric from a DplMetricName with the inherited builders. Callers then use the increment and
 * record methods, passing a Stopwatch whose elapsed time is read at the moment of the call.
 */
package com.torneno.designdeployments.monitoring;

import static com.torneno.designdeployments.monitoring.DplMetricName.DEPLOYMENT_RETRIEVE_AUDITING_ON_SOURCE_LATENCY;
import static com.torneno.designdeployments.monitoring.DplMetricName.DEPLOYMENT_RETRIEVE_AUDITING_ON_TARGET_LATENCY;
import static com.torneno.designdeployments.monitoring.DplMetricName.NUMBER_OF_AUDITING_TIMEOUTS_ON_SOURCE;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.monitoring.prometheus.common.ServiceMetricsCollector;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

/**
 * Uses prometheus to record metrics about DPL.
 * Metric names are defined in {@link DplMetricName}
 *
 * IMPORTANT NOTE: metrics belonging to a silo family (i.e. dpl) should be created exclusively from the MetricsCollector that is aware of them
 */
public final class DplAuditingMetricsCollector extends ServiceMetricsCollector {

  public static final String DPL_SUBSYSTEM = "dpl";
  /**
   * Bucket bounds are in milliseconds because latencies are observed as raw millis; 1500 ms counts
   * under 2000, and 7000 ms counts only under +Inf.
   */
  private static final double[] DPL_BUCKETS = new double[] {500, 1000, 2000, 5000};

  /**
   * Built eagerly, so all three metrics exist as soon as the class initializes.
   */
  public static final DplAuditingMetricsCollector DPL_AUDITING_METRICS_COLLECTOR = new DplAuditingMetricsCollector();

  private final Counter numberOfAuditingTimeoutsOnSource;
  private final Histogram deploymentAuditingOnTargetLatency;
  private final Histogram deploymentAuditingOnSourceLatency;

  private DplAuditingMetricsCollector() {
    super(DPL_SUBSYSTEM);

    numberOfAuditingTimeoutsOnSource = buildCounterOld(NUMBER_OF_AUDITING_TIMEOUTS_ON_SOURCE.getMetricName(),
            "number of timeouts of retrieving audit info on source");
    deploymentAuditingOnTargetLatency = buildHistogram(DEPLOYMENT_RETRIEVE_AUDITING_ON_TARGET_LATENCY.getMetricName(),
            "Latency of fetching deployment audit info on targets (ms)",
            DPL_BUCKETS);
    deploymentAuditingOnSourceLatency = buildHistogram(DEPLOYMENT_RETRIEVE_AUDITING_ON_SOURCE_LATENCY.getMetricName(),
            "Latency of fetching all deployment audit info on source (ms)",
            DPL_BUCKETS);
  }

  public void incrementNumAuditingTimeouts() {
    numberOfAuditingTimeoutsOnSource.inc();
  }

  /**
   * Observes the elapsed milliseconds read from the stopwatch now, with no conversion to seconds.
   */
  public void recordDeploymentOnTargetLatency(Stopwatch stopwatch) {
    long timeInMilliseconds = stopwatch.measureMillis();
    deploymentAuditingOnTargetLatency.observe(timeInMilliseconds);
  }

  public void recordDeploymentOnSourceLatency(Stopwatch stopwatch) {
    long timeInMilliseconds = stopwatch.measureMillis();
    deploymentAuditingOnSourceLatency.observe(timeInMilliseconds);
  }

}
