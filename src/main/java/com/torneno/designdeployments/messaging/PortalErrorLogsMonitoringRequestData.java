package com.torneno.designdeployments.messaging;

/**
 * Immutable query for error log monitoring: a time range and one portal uuid, each possibly null.
 */
public record PortalErrorLogsMonitoringRequestData(Long startTime, Long endTime, String portalUuid) {

}
