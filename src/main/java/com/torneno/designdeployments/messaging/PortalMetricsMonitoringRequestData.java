package com.torneno.designdeployments.messaging;

import java.util.ArrayList;
import java.util.List;

/**
 * Query for portal metrics: a list of portal uuids and a time window.
 */
public class PortalMetricsMonitoringRequestData {
  private final List<String> portalUuids;
  private final Long timeWindow;

  public PortalMetricsMonitoringRequestData(List<String> portalUuids, Long timeWindow) {
    // Copying the list means later changes to the caller's list do not affect this request, and a
    // null list throws NullPointerException. The getter returns this internal copy, which is still
    // mutable.
    this.portalUuids = new ArrayList<>(portalUuids);
    this.timeWindow = timeWindow;
  }

  public List<String> getPortalUuids() {
    return portalUuids;
  }

  public Long getTimeWindow() {
    return timeWindow;
  }
}
