// Host stand-in: the monitoring metrics of one portal (status, error count in the time window, the portal's metrics).
package com.torneno.publicportal.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PortalMonitoringViewMetrics {
  private final String portalUuid;
  private final String portalName;
  private final String url;
  private final String status;
  private final long errorCount;
  private final Map<String,Object> metrics;

  public PortalMonitoringViewMetrics(String portalUuid, String portalName, String url, String status, long errorCount,
    Map<String,Object> metrics) {
    this.portalUuid = portalUuid;
    this.portalName = portalName;
    this.url = url;
    this.status = status;
    this.errorCount = errorCount;
    this.metrics = new LinkedHashMap<>(metrics);
  }

  /** From the list form of {@link #toList()}. */
  @SuppressWarnings("unchecked")
  public PortalMonitoringViewMetrics(Object listForm) {
    this((String) ((List<Object>) listForm).get(0), (String) ((List<Object>) listForm).get(1),
      (String) ((List<Object>) listForm).get(2), (String) ((List<Object>) listForm).get(3),
      ((Number) ((List<Object>) listForm).get(4)).longValue(), (Map<String,Object>) ((List<Object>) listForm).get(5));
  }

  /** [portalUuid, portalName, url, status, errorCount, metrics map] */
  public List<Object> toList() {
    return new ArrayList<>(Arrays.asList(portalUuid, portalName, url, status, errorCount, new LinkedHashMap<>(metrics)));
  }

  public String getPortalUuid() {
    return portalUuid;
  }

  public String getPortalName() {
    return portalName;
  }

  public String getUrl() {
    return url;
  }

  /** The web app's status (ACTIVE, ACTIVE_FAIL_WHALE) or DELETED when the portal has none. */
  public String getStatus() {
    return status;
  }

  public long getErrorCount() {
    return errorCount;
  }

  public Map<String,Object> getMetrics() {
    return metrics;
  }

  @Override
  public String toString() {
    return "PortalMonitoringViewMetrics" + toList();
  }
}
