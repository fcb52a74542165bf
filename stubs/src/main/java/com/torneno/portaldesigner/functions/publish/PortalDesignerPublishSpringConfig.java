// Host stand-in: the portal designer's Spring configuration of publishing and unpublishing.
package com.torneno.portaldesigner.functions.publish;

import com.torneno.portal.persistence.PortalStore;
import com.torneno.publicportal.PortalManagerSpringConfig;
import com.torneno.publicportal.service.PortalAdministrationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(PortalManagerSpringConfig.class)
public class PortalDesignerPublishSpringConfig {
  @Bean
  public PortalPublishingManager portalPublishingManager(PortalAdministrationService portalAdministrationService) {
    return new PortalPublishingManager(PortalStore.get(), portalAdministrationService);
  }

  @Bean
  public UnpublishPortalDesignObjectReaction unpublishPortalDesignObjectReaction(
    PortalAdministrationService portalAdministrationService) {
    return new UnpublishPortalDesignObjectReaction(PortalStore.get(), portalAdministrationService);
  }
}
