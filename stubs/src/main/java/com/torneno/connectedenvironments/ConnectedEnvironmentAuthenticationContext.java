// Host stand-in: the platform's authentication of an incoming connected-environment request (the receiver's own record of the caller).
package com.torneno.connectedenvironments;

import com.torneno.type.cdt.ConnectedEnvironmentDto;

public class ConnectedEnvironmentAuthenticationContext {
  private final ConnectedEnvironmentDto connectedEnvironment;

  public ConnectedEnvironmentAuthenticationContext(ConnectedEnvironmentDto connectedEnvironment) {
    this.connectedEnvironment = connectedEnvironment;
  }

  public ConnectedEnvironmentDto getConnectedEnvironment() {
    return connectedEnvironment;
  }
}
