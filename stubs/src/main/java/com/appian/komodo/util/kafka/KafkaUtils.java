// Host stand-in: the platform's Kafka helper that turns its topology into a bootstrap.servers string.
package com.appian.komodo.util.kafka;

import com.appian.komodo.topology.AppianTopology;

public final class KafkaUtils {
  private KafkaUtils() {
  }

  /** The brokers of the topology joined by commas; empty (never null) when it has none. */
  public static String getBootstrapServersWithDefaultRetry(AppianTopology topology) {
    return String.join(",", topology.getKafkaBrokers());
  }
}
