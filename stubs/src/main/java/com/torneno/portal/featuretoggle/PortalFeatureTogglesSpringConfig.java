// Host stand-in: the platform's portal feature toggles (portal management and auto-publish after imports).
package com.torneno.portal.featuretoggle;

import com.torneno.features.FeatureToggleClient;

import org.springframework.context.annotation.Configuration;

@Configuration
public class PortalFeatureTogglesSpringConfig {
  public static final String PORTAL_MANAGEMENT = "ae.public-portals.portal-management";
  public static final String AUTO_PUBLISH = "ae.public-portals.auto-publish";

  /** Portals are published automatically after imports when portal management and auto-publish are both on. */
  public static boolean isPortalsEnabledForAutoPublish(FeatureToggleClient featureToggleClient) {
    return featureToggleClient.isFeatureEnabled(PORTAL_MANAGEMENT) && featureToggleClient.isFeatureEnabled(AUTO_PUBLISH);
  }
}
