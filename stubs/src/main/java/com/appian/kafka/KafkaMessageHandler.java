// Host stand-in: the platform's Kafka (de)serialiser of one topic's messages.
package com.appian.kafka;

public interface KafkaMessageHandler<T> {
  byte[] toKafkaMessageValue(T message) throws Exception;

  T fromKafkaMessageValue(byte[] value) throws Exception;
}
