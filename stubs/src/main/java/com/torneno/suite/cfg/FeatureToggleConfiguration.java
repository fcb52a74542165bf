// Host stand-in: the platform's feature-toggle settings (toggle.<name> of the environment).
package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

public class FeatureToggleConfiguration extends AbstractConfiguration {

  public FeatureToggleConfiguration() {
    super("toggle", true);
  }

  /** The setting {@code toggle.<name>}, or the default when it is not set. */
  public boolean isEnabled(String name, boolean defaultValue) {
    return getBoolean(name, defaultValue);
  }
}
