// Host stand-in: the platform's record of where the current request was started, for audit logs.
package com.torneno.security.changelog;

import java.util.Optional;

/** Per thread: the request handling sets the location, actions read it; none outside a request. */
public final class AuditLogLocationService {
  private static final ThreadLocal<AuditLocation> CURRENT = new ThreadLocal<>();

  private AuditLogLocationService() {
  }

  public static Optional<AuditLocation> getCurrentLocation() {
    return Optional.ofNullable(CURRENT.get());
  }

  /** Sets (null clears) the location of the thread's current request. */
  public static void setCurrentLocation(AuditLocation location) {
    if (location == null) {
      CURRENT.remove();
    } else {
      CURRENT.set(location);
    }
  }
}
