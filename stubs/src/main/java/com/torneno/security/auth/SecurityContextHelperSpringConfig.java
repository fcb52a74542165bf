// Host stand-in: the platform's Spring configuration of the security context beans.
package com.torneno.security.auth;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SecurityContextHelperSpringConfig {
  @Bean
  public SecurityEscalator securityEscalator() {
    return new SecurityEscalator();
  }

  @Bean
  public SecurityContextProvider securityContextProvider() {
    return new SecurityContextProvider();
  }
}
