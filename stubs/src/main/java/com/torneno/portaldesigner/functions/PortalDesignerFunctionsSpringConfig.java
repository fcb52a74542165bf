// Host stand-in: the portal designer's Spring configuration of its functions.
package com.torneno.portaldesigner.functions;

import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.functions.designer.GetBrandingMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class PortalDesignerFunctionsSpringConfig {
  @Bean
  public GetBrandingMap getBrandingMap() {
    return new GetBrandingMap();
  }

  @Bean
  public PublishingErrorTransformerRegistry publishingErrorTransformerRegistry() {
    return new PublishingErrorTransformerRegistry();
  }
}
