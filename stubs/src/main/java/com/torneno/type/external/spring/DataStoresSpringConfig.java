// Host stand-in: the platform's Spring configuration of its data stores.
package com.torneno.type.external.spring;

import com.torneno.type.model.DatatypeModelRepositoryProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DataStoresSpringConfig {

  @Bean
  public DatatypeModelRepositoryProvider datatypeModelRepositoryProvider() {
    return new DatatypeModelRepositoryProvider();
  }
}
