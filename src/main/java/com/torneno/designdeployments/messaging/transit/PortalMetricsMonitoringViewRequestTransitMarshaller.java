/*
 * Converts a portal metrics monitoring request to and from a Transit tagged list of the time
 * window followed by the portal UUID list, acting as both write and read handler for the same tag.
 */
package com.torneno.designdeployments.messaging.transit;

import com.torneno.designdeployments.messaging.PortalMetricsMonitoringRequestData;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.Lists;

import java.util.List;

public class PortalMetricsMonitoringViewRequestTransitMarshaller implements WriteHandler<PortalMetricsMonitoringRequestData, List>,
    ReadHandler<PortalMetricsMonitoringRequestData, List> {
  public static final String TRANSIT_TAG = "PORTAL_MONITORING_VIEW_REQUEST_DATA_TAG";

  @Override
  public PortalMetricsMonitoringRequestData fromRep(List rep) {
    // Index 0 is the time window and index 1 is the UUIDs, matching rep, while the constructor
    // takes them in the opposite order.
    Long timeWindow = (Long) rep.get(0);
    List<String> portalUuids = (List<String>) rep.get(1);

    return new PortalMetricsMonitoringRequestData(portalUuids, timeWindow);
  }

  @Override
  public String tag(PortalMetricsMonitoringRequestData requestData) {
    return TRANSIT_TAG;
  }

  @Override
  public List rep(PortalMetricsMonitoringRequestData requestData) {
    // Time window first and UUIDs second; fromRep depends on this order.
    return Lists.newArrayList(requestData.getTimeWindow(), requestData.getPortalUuids());
  }

  @Override
  public String stringRep(PortalMetricsMonitoringRequestData requestData) {
    return null;
  }

  public <V> WriteHandler<PortalMetricsMonitoringRequestData, V> getVerboseHandler() {
    return null;
  }
}
