// Host stand-in: the platform's Spring config of Kafka (topology from the settings' kafka.bootstrap, topic manager).
package com.appian.kafka;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.appian.komodo.topology.AppianTopology;
import com.torneno.host.Settings;

@Configuration
public class KafkaInAeSpringConfig {
  @Bean
  public KafkaTopologyProvider kafkaTopologyProvider() {
    return new KafkaTopologyProvider(AppianTopology.fromBootstrap(Settings.get().value("kafka.bootstrap")));
  }

  @Bean
  public KafkaTopicManager kafkaTopicManager(KafkaTopologyProvider kafkaTopologyProvider) {
    return new KafkaTopicManager(kafkaTopologyProvider.getKafkaTopology());
  }
}
