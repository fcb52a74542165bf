// Host stand-in: the platform's topology (where its Kafka brokers run), here the settings' kafka.bootstrap.
package com.appian.komodo.topology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppianTopology {
  private final List<String> kafkaBrokers;

  public AppianTopology(List<String> kafkaBrokers) {
    this.kafkaBrokers = Collections.unmodifiableList(new ArrayList<>(kafkaBrokers));
  }

  /** A comma-separated list of host:port pairs; blank gives no broker. */
  public static AppianTopology fromBootstrap(String bootstrap) {
    List<String> brokers = new ArrayList<>();
    if (bootstrap != null) {
      for (String b : bootstrap.split(",")) {
        if (!b.isBlank()) {
          brokers.add(b.trim());
        }
      }
    }
    return new AppianTopology(brokers);
  }

  public List<String> getKafkaBrokers() {
    return kafkaBrokers;
  }

  @Override
  public String toString() {
    return "AppianTopology[kafkaBrokers=" + kafkaBrokers + "]";
  }
}
