/*
 * Transit handler pair for a portal error-log monitoring request, sent as a three-element list of
 * start time, end time and portal UUID.
 */
package com.torneno.designdeployments.messaging.transit;

import com.torneno.designdeployments.messaging.PortalErrorLogsMonitoringRequestData;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.Lists;

import java.util.List;

public class PortalErrorLogsMonitoringViewRequestTransitMarshaller
        implements WriteHandler<PortalErrorLogsMonitoringRequestData, List>,
        ReadHandler<PortalErrorLogsMonitoringRequestData, List> {

    public static final String TRANSIT_TAG = "PORTAL_ERROR_LOGS_MONITORING_VIEW_REQUEST_TAG";

    @Override
    public PortalErrorLogsMonitoringRequestData fromRep(List list) {
        // Elements are read by the positions rep writes; a missing element throws
        // IndexOutOfBoundsException and a value of another type throws ClassCastException.
        Long startTime = (Long) list.get(0);
        Long endTime = (Long) list.get(1);
        String portalUuid = (String) list.get(2);
        return new PortalErrorLogsMonitoringRequestData(startTime, endTime, portalUuid);
    }

    @Override
    public String tag(PortalErrorLogsMonitoringRequestData o) {
        return TRANSIT_TAG;
    }

    @Override
    public List rep(PortalErrorLogsMonitoringRequestData o) {
        // This order defines the wire format, so reordering it breaks fromRep, which decodes by
        // position.
        return Lists.newArrayList(
                o.startTime(),
                o.endTime(),
                o.portalUuid()
        );
    }

    @Override
    public String stringRep(PortalErrorLogsMonitoringRequestData o) {
        return null;
    }

    public <V> WriteHandler<PortalErrorLogsMonitoringRequestData, V> getVerboseHandler() {
        return null;
    }
}
