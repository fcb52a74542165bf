// Host stand-in: the platform's suite settings (its version x.y.z.w, whether it is a cloud site).
package com.torneno.suite;

import com.torneno.common.AppianVersion;
import com.torneno.common.config.AbstractConfiguration;

/** Reads {@code version} and {@code cloud.site} of the environment. */
public class SuiteConfiguration extends AbstractConfiguration {

  public SuiteConfiguration() {
    super("", true);
  }

  /** The platform version, {@code x.y.z.w}. */
  public String getAppianVersion() {
    String version = getString("version");
    if (version == null) {
      throw new IllegalStateException("The setting 'version' of the environment is not set");
    }
    return version;
  }

  public AppianVersion getAppianVersionMetadata() {
    return AppianVersion.parseVersion(getAppianVersion());
  }

  /** Whether the site is hosted in the cloud (plug-ins then go through the cloud deployer). */
  public boolean isCloudSite() {
    return getBoolean("cloud.site", false);
  }
}
