// Host stand-in: the platform's Spring configuration of its suite settings.
package com.torneno.suite;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** The beans are the instances {@link ConfigurationFactory} hands out. */
@Configuration
public class SuiteSpringConfig {

  @Bean
  public SuiteConfiguration suiteConfiguration() {
    return ConfigurationFactory.getConfiguration(SuiteConfiguration.class);
  }

  @Bean
  public DesignDeploymentConfiguration designDeploymentConfiguration() {
    return ConfigurationFactory.getConfiguration(DesignDeploymentConfiguration.class);
  }

  @Bean
  public FeatureToggleConfiguration featureToggleConfiguration() {
    return ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class);
  }
}
