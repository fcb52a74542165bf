// Host stand-in: the platform's Spring configuration of its monitoring.
package com.torneno.common.monitoring;

import com.torneno.suite.cfg.ConfigurationFactory;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MonitoringSharedSpringConfig {

  @Bean
  public MonitoringConfiguration monitoringConfiguration() {
    return ConfigurationFactory.getConfiguration(MonitoringConfiguration.class);
  }

  @Bean
  public ProductMetricsRecorder productMetricsRecorder() {
    return new ProductMetricsRecorder();
  }
}
