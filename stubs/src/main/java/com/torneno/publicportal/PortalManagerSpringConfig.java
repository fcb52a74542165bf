// Host stand-in: the platform's Spring configuration of portal administration.
package com.torneno.publicportal;

import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalServiceSpringConfig;
import com.torneno.publicportal.service.PortalAdministrationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(PortalServiceSpringConfig.class)
public class PortalManagerSpringConfig {
  @Bean
  public PortalAdministrationService portalAdministrationService(PortalService portalService) {
    return new PortalAdministrationService(portalService);
  }
}
