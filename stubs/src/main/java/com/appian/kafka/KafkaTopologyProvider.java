// Host stand-in: the platform's provider of the Kafka topology (bean of KafkaInAeSpringConfig).
package com.appian.kafka;

import com.appian.komodo.topology.AppianTopology;

public class KafkaTopologyProvider {
  private final AppianTopology kafkaTopology;

  public KafkaTopologyProvider(AppianTopology kafkaTopology) {
    this.kafkaTopology = kafkaTopology;
  }

  public AppianTopology getKafkaTopology() {
    return kafkaTopology;
  }
}
