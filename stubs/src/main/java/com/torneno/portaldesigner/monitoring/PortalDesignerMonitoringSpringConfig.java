// Host stand-in: the portal designer's Spring configuration of its metrics.
package com.torneno.portaldesigner.monitoring;

import io.prometheus.client.CollectorRegistry;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PortalDesignerMonitoringSpringConfig {
  private static PortalPrometheusMetrics metrics;

  /** One set of collectors per JVM in the default registry (a name registers only once there). */
  @Bean
  public PortalPrometheusMetrics portalPrometheusMetrics() {
    synchronized (PortalDesignerMonitoringSpringConfig.class) {
      if (metrics == null) {
        metrics = new PortalPrometheusMetrics(CollectorRegistry.defaultRegistry);
      }
      return metrics;
    }
  }
}
