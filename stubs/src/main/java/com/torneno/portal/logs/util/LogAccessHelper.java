// Host stand-in: the platform's common parts of log queries.
package com.torneno.portal.logs.util;

import java.util.List;

public final class LogAccessHelper {
  /** The most entries one monitoring query returns. */
  public static final int MAX_MONITORING_ENTRIES = 500;

  private LogAccessHelper() {
  }

  /** Entries of one query and whether more entries matched than were returned. */
  public record ErrorLogEntryMonitoringQueryResponse<T>(List<T> errorLogEntriesMonitoring, boolean containsMoreErrors) {
  }
}
