// Host stand-in: the platform's Spring configuration of its feature toggles.
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(SuiteSpringConfig.class)
public class EngFeatureTogglesSpringConfig {

  /** Knows every FeatureToggleDefinition bean of the context. */
  @Bean
  public FeatureToggleClient featureToggleClient(FeatureToggleConfiguration featureToggleConfiguration,
      ObjectProvider<FeatureToggleDefinition> featureToggleDefinitions) {
    return new FeatureToggleClient(featureToggleConfiguration,
        () -> featureToggleDefinitions.stream().collect(Collectors.toList()));
  }
}
