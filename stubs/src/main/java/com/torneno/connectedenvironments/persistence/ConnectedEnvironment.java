// Host stand-in: the platform's stored record of one connected environment (from the settings' connected.<id>.*).
package com.torneno.connectedenvironments.persistence;

import com.torneno.type.cdt.ConnectedEnvironmentDto;

public class ConnectedEnvironment {
  private final Long id;
  private final String name;
  private final String url;
  private final boolean canSendDirectDeployment;

  public ConnectedEnvironment(Long id, String name, String url, boolean canSendDirectDeployment) {
    this.id = id;
    this.name = name;
    this.url = url;
    this.canSendDirectDeployment = canSendDirectDeployment;
  }

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  /** Whether this environment may deploy directly to this one (is trusted). */
  public boolean isCanSendDirectDeployment() {
    return canSendDirectDeployment;
  }

  public ConnectedEnvironmentDto toDto() {
    return new ConnectedEnvironmentDto(id, name, url);
  }

  @Override
  public String toString() {
    return "ConnectedEnvironment[id=" + id + ", name=" + name + ", url=" + url + ", canSendDirectDeployment="
        + canSendDirectDeployment + "]";
  }
}
