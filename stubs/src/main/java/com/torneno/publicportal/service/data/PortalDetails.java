// Host stand-in: the platform's details of a portal's web app.
package com.torneno.publicportal.service.data;

public class PortalDetails {
  private final String serverlessWebappUuid;
  private final String portalUuid;
  private final String url;
  private final PortalStatus status;
  private final long modifiedTs;

  public PortalDetails(String serverlessWebappUuid, String portalUuid, String url, PortalStatus status, long modifiedTs) {
    this.serverlessWebappUuid = serverlessWebappUuid;
    this.portalUuid = portalUuid;
    this.url = url;
    this.status = status;
    this.modifiedTs = modifiedTs;
  }

  public String getServerlessWebappUuid() {
    return serverlessWebappUuid;
  }

  public String getPortalUuid() {
    return portalUuid;
  }

  public String getUrl() {
    return url;
  }

  public PortalStatus getStatus() {
    return status;
  }

  public long getModifiedTs() {
    return modifiedTs;
  }
}
