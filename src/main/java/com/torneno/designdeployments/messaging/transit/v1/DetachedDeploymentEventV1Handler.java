/*
 * Converts a DeploymentEvent to and from a four-element positional list tagged "DE1" for STATUS
 * messages at version V1. The order is name, status, timestamp, error code. rep writes the list in
 * the order the index constants give, and fromRep reads it back by the same constants. rep also
 * downgrades values the V1 list cannot carry. A REVIEWED event name is sent as IMPORTED, and a
 * REJECTED status is sent as FAILED. Combinations with no V1 form throw
 * DESIGN_DEPLOYMENT_INVALID_STATUS_UPDATE, so a round trip of such an event comes back with the
 * downgraded values.
 */
package com.torneno.designdeployments.messaging.transit.v1;

import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DetachedDeploymentEventV1Handler implements DeploymentVersionedHandler<DeploymentEvent, List> {

    private static final String EVENT_TAG = "DE1";

    /**
     * Positions shared by rep and fromRep, so reordering one side without the other corrupts every
     * decoded event.
     */
    private static final int NAME_INDEX = 0;
    private static final int STATUS_INDEX = 1;
    private static final int TIMESTAMP_INDEX = 2;
    private static final int ERROR_CODE_INDEX = 3;

    public String getTag() {
        return EVENT_TAG;
    }

    public Class getHandledClass() {
        return DeploymentEvent.class;
    }

    public double getVersion() {
        return V1;
    }

    public Set<DeploymentMessageType> getSupportedMessageTypes() {
        return ImmutableSet.of(DeploymentMessageType.STATUS);
    }

    public DeploymentEvent fromRep(final List list) {
        // Starts from a default-built event and then overwrites exactly the four fields carried in
        // the list.
        DeploymentEvent event = new DeploymentEvent.DeploymentEventBuilder().build();
        // Enum valueOf throws IllegalArgumentException for a string that is not a constant name,
        // and the cast fails if the element is not a String.
        event.setName(DeploymentEvent.EventName.valueOf((String) list.get(NAME_INDEX)));
        event.setStatus(DeploymentEvent.EventStatus.valueOf((String) list.get(STATUS_INDEX)));
        // The element must be a boxed Long or null; any other numeric box fails the cast.
        event.setTimestamp((Long) list.get(TIMESTAMP_INDEX));
        event.setErrorCode((String) list.get(ERROR_CODE_INDEX));

        return event;
    }

    public String tag(final DeploymentEvent event) {
        return EVENT_TAG;
    }

    public List rep(final DeploymentEvent event) {
        final List list = new ArrayList();
        // The name is computed before the status, so a REVIEWED event with a status other than
        // REJECTED or FAILED fails in the name check first.
        list.add(getV1SupportedEventName(event));
        list.add(getV1SupportedEventStatus(event));
        list.add(event.getTimestamp());
        list.add(event.getErrorCode());

        return list;
    }

    /**
     * Example: REVIEWED with REJECTED gives "IMPORTED", REVIEWED with FAILED gives "IMPORTED", and
     * REVIEWED with any other status throws. Every other name passes through unchanged.
     */
    public static String getV1SupportedEventName(DeploymentEvent deploymentEvent) {
        DeploymentEvent.EventName eventName = deploymentEvent.getName();
        if (eventName == DeploymentEvent.EventName.REVIEWED) {
            if (deploymentEvent.getStatus() == DeploymentEvent.EventStatus.REJECTED || deploymentEvent.getStatus() == DeploymentEvent.EventStatus.FAILED) {
                eventName = DeploymentEvent.EventName.IMPORTED;
            } else {
                throw new AppianRuntimeException(ErrorCode.DESIGN_DEPLOYMENT_INVALID_STATUS_UPDATE);
            }
        }
        return eventName.name();
    }

    /**
     * Example: REJECTED gives "FAILED", AVAILABLE throws, and any other status is sent under its
     * own name.
     */
    public static String getV1SupportedEventStatus(DeploymentEvent deploymentEvent) {
        DeploymentEvent.EventStatus eventStatus = deploymentEvent.getStatus();
        if (eventStatus == DeploymentEvent.EventStatus.REJECTED) {
            eventStatus = DeploymentEvent.EventStatus.FAILED;
        } else if (eventStatus == DeploymentEvent.EventStatus.AVAILABLE) {
            throw new AppianRuntimeException(ErrorCode.DESIGN_DEPLOYMENT_INVALID_STATUS_UPDATE);
        }
        return eventStatus.name();
    }
}
