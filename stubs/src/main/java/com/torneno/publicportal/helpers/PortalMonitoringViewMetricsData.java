// Host stand-in: the portal monitoring view's data of one environment (success, site id, metrics per portal).
package com.torneno.publicportal.helpers;

import java.util.List;

public class PortalMonitoringViewMetricsData {
  private final Boolean success;
  private final String siteId;
  private final List<PortalMonitoringViewMetrics> portalMonitoringViewMetricsList;

  public PortalMonitoringViewMetricsData(Boolean success, String siteId,
    List<PortalMonitoringViewMetrics> portalMonitoringViewMetricsList) {
    this.success = success;
    this.siteId = siteId;
    this.portalMonitoringViewMetricsList = portalMonitoringViewMetricsList;
  }

  public Boolean getSuccess() {
    return success;
  }

  public String getSiteId() {
    return siteId;
  }

  public List<PortalMonitoringViewMetrics> getPortalMonitoringViewMetricsList() {
    return portalMonitoringViewMetricsList;
  }

  @Override
  public String toString() {
    return "PortalMonitoringViewMetricsData[success=" + success + ", siteId=" + siteId + ", portals="
      + portalMonitoringViewMetricsList + "]";
  }
}
