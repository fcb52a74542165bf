// Host stand-in: where in the platform an audited action was started (e.g. a page or an API).
package com.torneno.security.changelog;

public class AuditLocation {
  private final String location;

  public AuditLocation(String location) {
    this.location = location;
  }

  public String getLocation() {
    return location;
  }

  @Override
  public String toString() {
    return location;
  }
}
