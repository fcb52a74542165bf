// Host stand-in: the feature toggles expressions read (from the environment's settings).
package com.torneno.core.expr.portable.environment;

import com.torneno.host.Settings;

/** Reads toggles from the settings: {@code toggle.<name>=true|false}. */
public class FeatureTogglesProvider {
  private final FeatureToggles featureToggles = new FeatureToggles();

  public FeatureToggles getFeatureToggles() {
    return featureToggles;
  }

  public static class FeatureToggles {

    /** Setting {@code toggle.deploymentAuditing}; on when not set. */
    public boolean isDeploymentAuditingEnabled() {
      return Settings.get().boolValue("toggle.deploymentAuditing", true);
    }
  }
}
