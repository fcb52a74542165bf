// Host stand-in: the platform's Spring configuration of the site settings providers.
package com.torneno.ap2;

import com.torneno.ap2.portal.SiteLocaleSettingsProvider;
import com.torneno.globalization.GlobalizationSpringConfig;
import com.torneno.suiteapi.portal.GlobalizationService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(GlobalizationSpringConfig.class)
public class SuiteapiPortalSpringConfig {
  @Bean
  public SiteLocaleSettingsProvider siteLocaleSettingsProvider(GlobalizationService globalizationService) {
    return new SiteLocaleSettingsProvider(globalizationService);
  }
}
