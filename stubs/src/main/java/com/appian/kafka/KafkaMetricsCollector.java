// Host stand-in: the metrics a queue consumer of KafkaTopicManager reports.
package com.appian.kafka;

public interface KafkaMetricsCollector {
  void incrementConsumerRecreation(String topicName);

  void recordNumberInQueueMetric(long numberInQueue, String topicName);
}
