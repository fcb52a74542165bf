// Host stand-in: the platform's Spring configuration of its branding settings.
package com.torneno.suite;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.CustomBrandingConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CustomBrandingSpringConfig {

  @Bean
  public CustomBrandingConfiguration customBrandingConfiguration() {
    return ConfigurationFactory.getConfiguration(CustomBrandingConfiguration.class);
  }
}
