/*
 * Transit handler pair for the portal error-log monitoring view: rep flattens the model into a
 * list of the success flag, the error-log entries each converted to its own list, and the
 * more-errors flag, and fromRep rebuilds it. Entries go through PortalErrorLogEntryMonitoring's
 * toList on the way out and its list constructor on the way in, so those two must stay in step.
 */
package com.torneno.designdeployments.messaging.transit;

import com.torneno.portal.errorlog.PortalErrorLogEntryMonitoring;
import com.torneno.portal.errorlog.PortalErrorLogMonitoringViewModel;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

public class PortalErrorLogsMonitoringViewDataTransitMarshaller implements WriteHandler<PortalErrorLogMonitoringViewModel, List>,
        ReadHandler<PortalErrorLogMonitoringViewModel, List> {

    public static final String TRANSIT_TAG = "PORTAL_ERROR_LOGS_MONITORING_VIEW_RESPONSE_TAG";

    @Override
    public PortalErrorLogMonitoringViewModel fromRep(List list) {
        Boolean success = (Boolean) list.get(0);
        // Each inner list is rebuilt into an entry by the PortalErrorLogEntryMonitoring
        // constructor; an empty outer list gives an empty entry list.
        List<PortalErrorLogEntryMonitoring> portalErrorLogs = ((List<List>) list.get(1)).stream()
            .map(PortalErrorLogEntryMonitoring::new)
            .collect(Collectors.toList());

        //necessary for backwards compatibility with senders that omit the flag
        Boolean containsMoreErrors = list.size() > 2 ? (Boolean) list.get(2) : Boolean.FALSE;

        return new PortalErrorLogMonitoringViewModel(success, portalErrorLogs, containsMoreErrors);
    }

    @Override
    public String tag(PortalErrorLogMonitoringViewModel o) {
        return TRANSIT_TAG;
    }

    @Override
    public List rep(PortalErrorLogMonitoringViewModel o) {
        // Always writes three elements, for example [true, [entry1List, entry2List], false];
        // fromRep reads them back by the same positions.
        List<List> portalErrorLogsMonitoringViewRep = o.portalErrorLogs().stream()
            .map(PortalErrorLogEntryMonitoring::toList)
            .collect(Collectors.toList());

        return Lists.newArrayList(
            o.success(),
            portalErrorLogsMonitoringViewRep,
            o.containsMoreErrors()
        );
    }

    @Override
    public String stringRep(PortalErrorLogMonitoringViewModel o) {
        return null;
    }

    public <V> WriteHandler<PortalErrorLogMonitoringViewModel, V> getVerboseHandler() {
        return null;
    }
}
