/*
 * Lists the metric base names used by the dpl collectors. Each constant carries a snake_case name
 * that getMetricName hands to the metric builders.
 */
package com.torneno.designdeployments.monitoring;

public enum DplMetricName {

  NUMBER_OF_CONSUMER_RECREATIONS("consumer_recreations_total"),
  CURRENT_TIME_PROCESSING("current_time_processing_seconds"),
  NUMBER_OF_OBJECTS_IN_QUEUE("queued_deployments_total"),
  DEPLOYMENT_LATENCY("deployment_latency_seconds"),
  /**
   * These two end in milliseconds because the auditing collector observes raw millis, unlike the
   * seconds-based Kafka latency.
   */
  DEPLOYMENT_RETRIEVE_AUDITING_ON_TARGET_LATENCY("deployment_retrieve_auditing_on_target_latency_milliseconds"),
  DEPLOYMENT_RETRIEVE_AUDITING_ON_SOURCE_LATENCY("deployment_retrieve_auditing_on_source_latency_milliseconds"),
  NUMBER_OF_AUDITING_TIMEOUTS_ON_SOURCE("deployment_auditing_timeouts_on_source_total");

  private final String metricName;

  DplMetricName(String name) {
    metricName = name;
  }

  public String getMetricName() {
    return metricName;
  }
}
