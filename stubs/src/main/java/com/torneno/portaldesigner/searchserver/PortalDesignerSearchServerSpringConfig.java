// Host stand-in: the portal designer's Spring configuration of its index search and publish lock.
package com.torneno.portaldesigner.searchserver;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PortalDesignerSearchServerSpringConfig {
  @Bean
  public AffectedPortalsSearchService affectedPortalsSearchService() {
    return new AffectedPortalsSearchService(AffectedPortalsIndex.get());
  }

  @Bean
  public PublishPortalsLockService publishPortalsLockService() {
    return new PublishPortalsLockService();
  }
}
