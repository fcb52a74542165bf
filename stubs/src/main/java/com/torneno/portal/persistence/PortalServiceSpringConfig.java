// Host stand-in: the platform's Spring configuration of the portal service.
package com.torneno.portal.persistence;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PortalServiceSpringConfig {
  @Bean
  public PortalService portalService() {
    return new PortalService(PortalStore.get());
  }
}
