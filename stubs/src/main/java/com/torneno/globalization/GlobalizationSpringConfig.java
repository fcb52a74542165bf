// Host stand-in: the platform's Spring configuration of its globalization service.
package com.torneno.globalization;

import com.torneno.suiteapi.portal.GlobalizationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class GlobalizationSpringConfig {

  @Bean
  public GlobalizationService globalizationService() {
    return new GlobalizationService();
  }
}
