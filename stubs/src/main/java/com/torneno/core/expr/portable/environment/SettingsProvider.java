// Host stand-in: the settings of the server that expressions read (the suite's base address).
package com.torneno.core.expr.portable.environment;

import com.torneno.host.Settings;

public class SettingsProvider {

  /** The suite's base address: the environment's url (setting {@code env.url}) followed by /suite. */
  public String getSuiteBaseUri() {
    String url = Settings.get().value("env.url");
    if (url == null) {
      throw new IllegalStateException("The setting env.url is not set");
    }
    return (url.endsWith("/") ? url.substring(0, url.length() - 1) : url) + "/suite";
  }
}
