/*
 * Transit read and write handler that encodes a portal error-log download request as a positional
 * list and rebuilds it on the receiving side. rep and fromRep must keep the same element order:
 * start time, end time, portal UUID, gzip flag.
 */
package com.torneno.designdeployments.messaging.transit;

import com.torneno.designdeployments.messaging.PortalErrorLogsDownloadRequest;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.WriteHandler;
import com.google.common.collect.Lists;

import java.util.List;

public class PortalErrorLogsDownloadRequestTransitMarshaller
        implements WriteHandler<PortalErrorLogsDownloadRequest, List>,
        ReadHandler<PortalErrorLogsDownloadRequest, List> {

    public static final String TRANSIT_TAG = "PORTAL_ERROR_LOGS_DOWNLOAD_REQUEST_TAG";

    @Override
    public PortalErrorLogsDownloadRequest fromRep(List list) {
        // Elements are read by position; a list shorter than four throws IndexOutOfBoundsException
        // and an element of another type throws ClassCastException.
        Long startTime = (Long) list.get(0);
        Long endTime = (Long) list.get(1);
        String portalUuid = (String) list.get(2);
        Boolean useGzip = (Boolean) list.get(3);
        return new PortalErrorLogsDownloadRequest(startTime, endTime, portalUuid, useGzip);
    }

    @Override
    public String tag(PortalErrorLogsDownloadRequest o) {
        return TRANSIT_TAG;
    }

    @Override
    public List rep(PortalErrorLogsDownloadRequest o) {
        return Lists.newArrayList(o.getStartTime(),
            o.getEndTime(),
            o.getPdoUuid(),
            o.getUseGzip()
        );
    }

    @Override
    public String stringRep(PortalErrorLogsDownloadRequest o) {
        return null;
    }

    public <V> WriteHandler<PortalErrorLogsDownloadRequest, V> getVerboseHandler() {
        return null;
    }
}
