// Host stand-in: the platform's status of a portal's web app.
package com.torneno.publicportal.service.data;

public enum PortalStatus {
  ACTIVE(false),
  ACTIVE_FAIL_WHALE(false),
  DELETED(false),
  UNKNOWN(false);

  private final boolean transientStatus;

  PortalStatus(boolean transientStatus) {
    this.transientStatus = transientStatus;
  }

  /** Whether the web app is still changing (publishing here is done in one step, so no status is). */
  public boolean isTransient() {
    return transientStatus;
  }
}
