// Host stand-in: a Kafka topic known to the platform with its message handler (beans of this type are collected by KafkaTopicManager).
package com.appian.kafka;

public interface RegisteredKafkaTopic<T> {
  String getTopicName();

  KafkaMessageHandler<T> getMessageHandler();
}
