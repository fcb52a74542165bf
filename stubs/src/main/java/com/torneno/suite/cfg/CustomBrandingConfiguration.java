// Host stand-in: the platform's branding settings (the site name).
package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;

/** Reads {@code site.name} of the environment (else its {@code env.name}). */
public class CustomBrandingConfiguration extends AbstractConfiguration {

  public CustomBrandingConfiguration() {
    super("", true);
  }

  public String getSitename() {
    return getString("site.name", getString("env.name", ""));
  }
}
