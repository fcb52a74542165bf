// Host stand-in: the platform's provider of connected-environment services.
package com.torneno.connectedenvironments.persistence;

import com.torneno.connectedenvironments.service.AuthenticationInfoProvider;

public class ConnectedEnvironmentsServiceProvider {
  private final AuthenticationInfoProvider authenticationInfoProvider;

  public ConnectedEnvironmentsServiceProvider(AuthenticationInfoProvider authenticationInfoProvider) {
    this.authenticationInfoProvider = authenticationInfoProvider;
  }

  public AuthenticationInfoProvider getAuthenticationInfoProvider() {
    return authenticationInfoProvider;
  }
}
