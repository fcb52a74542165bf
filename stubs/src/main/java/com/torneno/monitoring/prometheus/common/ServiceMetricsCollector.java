// Host stand-in: the platform's base of a service's Prometheus metrics (namespace appian, one subsystem).
package com.torneno.monitoring.prometheus.common;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Histogram;

/** Builds metrics named {@code appian_<subsystem>_<name>} and registers them in the default registry. */
public abstract class ServiceMetricsCollector {
  public static final String NAMESPACE = "appian";

  private final String subsystem;

  protected ServiceMetricsCollector(String subsystem) {
    this.subsystem = subsystem;
  }

  /** A counter without labels whose help text notes the full name it is exported under. */
  protected Counter buildCounterOld(String name, String help) {
    return Counter.build()
        .namespace(NAMESPACE)
        .subsystem(subsystem)
        .name(name)
        .help(help + OldMetricsHandlerUtil.provideRenameSuffix(NAMESPACE, subsystem, name))
        .register();
  }

  protected Histogram buildHistogram(String name, String help, double[] buckets, String... labelNames) {
    return Histogram.build()
        .namespace(NAMESPACE)
        .subsystem(subsystem)
        .name(name)
        .help(help)
        .buckets(buckets)
        .labelNames(labelNames)
        .register();
  }

  protected Gauge buildGauge(String name, String help, String... labelNames) {
    return Gauge.build()
        .namespace(NAMESPACE)
        .subsystem(subsystem)
        .name(name)
        .help(help)
        .labelNames(labelNames)
        .register();
  }
}
