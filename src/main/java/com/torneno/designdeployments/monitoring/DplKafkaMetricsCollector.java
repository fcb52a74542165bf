/*
 * Records Kafka deployment-processing metrics for the dpl subsystem through one shared instance,
 * with each metric labelled by topic name. Consumer recreations and two watermark values are
 * gauges, and per-deployment processing time goes to a histogram. The record methods read a
 * Stopwatch, convert the time to whole seconds and return the stored value so callers can reuse
 * it.
 */
package com.torneno.designdeployments.monitoring;

import static com.torneno.designdeployments.monitoring.DplMetricName.CURRENT_TIME_PROCESSING;
import static com.torneno.designdeployments.monitoring.DplMetricName.DEPLOYMENT_LATENCY;
import static com.torneno.designdeployments.monitoring.DplMetricName.NUMBER_OF_CONSUMER_RECREATIONS;
import static com.torneno.designdeployments.monitoring.DplMetricName.NUMBER_OF_OBJECTS_IN_QUEUE;

import com.appian.kafka.KafkaMetricsCollector;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.monitoring.prometheus.common.ServiceMetricsCollector;

import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

import java.util.concurrent.TimeUnit;

/**
 * Uses prometheus to record metrics about DPL.
 * Metric names are defined in {@link DplMetricName}
 *
 * IMPORTANT NOTE: metrics belonging to a silo family (i.e. dpl) should be created exclusively from the MetricsCollector that is aware of them
 */
public final class DplKafkaMetricsCollector extends ServiceMetricsCollector implements KafkaMetricsCollector {

  public static final String DPL_SUBSYSTEM = "dpl";
  public static final String TOPIC_NAME_LABEL = "topic";
  /**
   * Bounds are in seconds to match recordLatency's truncated values; a 45 second deployment counts
   * under 60, and a 20 minute one counts only under +Inf.
   */
  private static final double[] DPL_BUCKETS = new double[] {10, 60, 300, 900};

  public static final DplKafkaMetricsCollector DPL_KAFKA_METRICS_COLLECTOR = new DplKafkaMetricsCollector();

  private final Gauge numberOfKafkaConsumerCreations;
  private final Gauge slowDeploymentsHighWatermark;
  private final Gauge manyDeploymentsHighWatermark;
  private final Histogram deploymentLatency;

  private DplKafkaMetricsCollector() {
    super(DPL_SUBSYSTEM);

    // Each metric takes TOPIC_NAME_LABEL as its only label, so every update must supply exactly
    // one topic value.
    numberOfKafkaConsumerCreations = buildGauge(NUMBER_OF_CONSUMER_RECREATIONS.getMetricName(),
        "number of recreations of kafka consumers that occur when a consumer dies", TOPIC_NAME_LABEL);
    slowDeploymentsHighWatermark = buildGauge(CURRENT_TIME_PROCESSING.getMetricName(),
        "High watermark to alert devs when we are spending a lot of time processing a deployment (seconds)",
        TOPIC_NAME_LABEL);
    manyDeploymentsHighWatermark = buildGauge(NUMBER_OF_OBJECTS_IN_QUEUE.getMetricName(),
        "High watermark to alert when there are many deployments in kafka",
        TOPIC_NAME_LABEL);
    deploymentLatency = buildHistogram(DEPLOYMENT_LATENCY.getMetricName(),
            "Latency of processing a deployment (seconds)",
            DPL_BUCKETS,
            TOPIC_NAME_LABEL);
  }

  public void incrementConsumerRecreation(String topicName) {
    numberOfKafkaConsumerCreations.labels(topicName).inc();
  }

  /**
   * Keeps whole seconds only: toSeconds truncates, so 59999 ms becomes 59 and 999 ms becomes 0
   * before the value is observed and returned.
   */
  public double recordLatency(final Stopwatch stopwatch, String topicName) {
    final long timeInMilliseconds = stopwatch.measureMillis();
    final double timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds);
    deploymentLatency.labels(topicName).observe(timeInSeconds);
    return timeInSeconds;
  }

  public double recordCurrentTimeSpentProcessing(final Stopwatch stopwatch, String topicName) {
    final long timeInMilliseconds = stopwatch.measureMillis();
    final double timeInSeconds = TimeUnit.MILLISECONDS.toSeconds(timeInMilliseconds);
    // set replaces the topic's previous value, so the gauge shows the latest reading, not the
    // largest one seen.
    slowDeploymentsHighWatermark.labels(topicName).set(timeInSeconds);
    return timeInSeconds;
  }

  /**
   * Stores the queue size as given for this topic and overwrites the last value; the long is
   * widened to double.
   */
  public void recordNumberInQueueMetric(long numberInQueue, String topicName) {
    manyDeploymentsHighWatermark.labels(topicName).set(numberInQueue);
  }
}
