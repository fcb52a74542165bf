// Host stand-in: the portal designer's message asking to publish one portal (sent on PORTAL_PUBLISHING_TOPIC).
package com.torneno.portaldesigner.searchserver;

import java.io.Serializable;

public class PortalPublishingMessageToken implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String portalUuid;
  private final long requestedTs;

  public PortalPublishingMessageToken(String portalUuid, long requestedTs) {
    this.portalUuid = portalUuid;
    this.requestedTs = requestedTs;
  }

  public String getPortalUuid() {
    return portalUuid;
  }

  public long getRequestedTs() {
    return requestedTs;
  }

  @Override
  public String toString() {
    return "PortalPublishingMessageToken[" + portalUuid + " at " + requestedTs + "]";
  }
}
