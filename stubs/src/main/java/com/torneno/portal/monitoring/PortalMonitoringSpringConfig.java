// Host stand-in: the platform's Spring configuration of the portal monitoring view's metrics.
package com.torneno.portal.monitoring;

import io.prometheus.client.CollectorRegistry;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PortalMonitoringSpringConfig {
  private static PortalMonitoringViewPrometheusMetrics metrics;

  /** One set of collectors per JVM in the default registry (a name registers only once there). */
  @Bean
  public PortalMonitoringViewPrometheusMetrics portalMonitoringViewPrometheusMetrics() {
    synchronized (PortalMonitoringSpringConfig.class) {
      if (metrics == null) {
        metrics = new PortalMonitoringViewPrometheusMetrics(CollectorRegistry.defaultRegistry);
      }
      return metrics;
    }
  }
}
