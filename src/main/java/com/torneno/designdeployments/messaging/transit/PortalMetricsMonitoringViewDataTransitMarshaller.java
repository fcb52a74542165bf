/*
 * Converts portal monitoring view metrics data to and from a Transit tagged value whose
 * representation is a three-element list holding the success flag, the site id and a list of
 * per-metric lists. The class acts as both the write handler and the read handler, so rep and
 * fromRep must agree on element order. Each nested metrics entry is written by its toList and
 * rebuilt by its list-taking constructor.
 */
package com.torneno.designdeployments.messaging.transit;

import com.torneno.publicportal.helpers.PortalMonitoringViewMetrics;
import com.torneno.publicportal.helpers.PortalMonitoringViewMetricsData;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

public class PortalMetricsMonitoringViewDataTransitMarshaller implements WriteHandler<PortalMonitoringViewMetricsData, List>,
    ReadHandler<PortalMonitoringViewMetricsData, List> {
  /**
   * Written by tag for every instance; the reading side must register this handler under the same
   * string for fromRep to be reached.
   */
  public static final String TRANSIT_TAG = "PORTAL_MONITORING_VIEW_DATA_TAG";

  @Override
  public PortalMonitoringViewMetricsData fromRep(List rep) {
    Boolean success = (Boolean) rep.get(0);
    String siteId = (String) rep.get(1);
    // Element 2 holds the nested metric lists produced by rep, and each one is passed to the
    // metrics constructor, so an empty list yields an empty metrics list.
    List<PortalMonitoringViewMetrics> portalMonitoringViewMetricsList = (List<PortalMonitoringViewMetrics>) ((List) rep.get(2)).stream()
        .map(PortalMonitoringViewMetrics::new)
        .collect(Collectors.toList());

    return new PortalMonitoringViewMetricsData(success, siteId, portalMonitoringViewMetricsList);
  }

  @Override
  public String tag(PortalMonitoringViewMetricsData metricsData) {
    return TRANSIT_TAG;
  }

  @Override
  public List rep(PortalMonitoringViewMetricsData metricsData) {
    List<List> portalMonitoringViewMetricsRep = metricsData.getPortalMonitoringViewMetricsList().stream()
            .map(PortalMonitoringViewMetrics::toList)
            .collect(Collectors.toList());

    // This order fixes the indexes that fromRep reads: 0 is success, 1 is the site id and 2 is the
    // metrics lists.
    return Lists.newArrayList(
            metricsData.getSuccess(),
            metricsData.getSiteId(),
            portalMonitoringViewMetricsRep);
  }

  @Override
  public String stringRep(PortalMonitoringViewMetricsData metricsData) {
    return metricsData.toString();
  }

  public <V> WriteHandler<PortalMonitoringViewMetricsData, V> getVerboseHandler() {
    return null;
  }
}
