// Host stand-in: the portal error-log monitoring view's answer (success, entries, whether more entries matched).
package com.torneno.portal.errorlog;

import java.util.List;

public record PortalErrorLogMonitoringViewModel(Boolean success, List<PortalErrorLogEntryMonitoring> portalErrorLogs,
  Boolean containsMoreErrors) {
}
