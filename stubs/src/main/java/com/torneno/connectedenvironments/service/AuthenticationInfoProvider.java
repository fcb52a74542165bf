// Host stand-in: the platform's identity of this environment towards connected environments (settings env.name, env.url).
package com.torneno.connectedenvironments.service;

import com.torneno.host.Settings;

public class AuthenticationInfoProvider {
  private final String localName;
  private final String localUrl;

  public AuthenticationInfoProvider(String localName, String localUrl) {
    this.localName = localName;
    this.localUrl = localUrl;
  }

  public static AuthenticationInfoProvider fromSettings(Settings settings) {
    return new AuthenticationInfoProvider(settings.value("env.name"), settings.value("env.url"));
  }

  public String getLocalName() {
    return localName;
  }

  public String getLocalUrl() {
    return localUrl;
  }
}
