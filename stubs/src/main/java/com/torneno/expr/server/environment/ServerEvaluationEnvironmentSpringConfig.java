// Host stand-in: the Spring configuration of the server's expression environment.
package com.torneno.expr.server.environment;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.torneno.core.expr.portable.environment.FeatureTogglesProvider;

@Configuration
public class ServerEvaluationEnvironmentSpringConfig {

  @Bean
  public FeatureTogglesProvider featureTogglesProvider() {
    return new FeatureTogglesProvider();
  }
}
