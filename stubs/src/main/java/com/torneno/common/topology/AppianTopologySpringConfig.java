// Host stand-in: the platform's Spring configuration of its topology (the Kafka topology comes from KafkaInAeSpringConfig).
package com.torneno.common.topology;

import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianTopologySpringConfig {
}
