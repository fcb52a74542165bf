// Host stand-in: the portal error-alert filter of error codes that are not reported (setting portal.errorlog.excludedCodes).
package com.torneno.portal.alerting;

import com.torneno.host.Settings;

import java.util.Set;
import java.util.TreeSet;

public class EmailErrorAlertErrorCodeFilter {
  private final Set<String> excludedCodes = new TreeSet<>();

  /** The codes listed (comma-separated) in the setting {@code portal.errorlog.excludedCodes}; none when unset. */
  public EmailErrorAlertErrorCodeFilter() {
    String codes = Settings.get().value("portal.errorlog.excludedCodes", "");
    for (String code : codes.split(",")) {
      if (!code.trim().isEmpty()) {
        excludedCodes.add(code.trim());
      }
    }
  }

  /** Whether errors with this code are reported. */
  public boolean isReported(String errorCode) {
    return errorCode == null || !excludedCodes.contains(errorCode);
  }
}
