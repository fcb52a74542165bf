// Host stand-in: the portal designer's Spring configuration of affected-portals calculation requests.
package com.torneno.portaldesigner.manager;

import com.torneno.portal.persistence.PortalStore;
import com.torneno.portaldesigner.searchserver.AffectedPortalsIndex;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PortalPublishingManagerSpringConfig {
  @Bean
  public AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender() {
    return new AffectedPortalsCalculationMessageSender(PortalStore.get(), AffectedPortalsIndex.get());
  }
}
