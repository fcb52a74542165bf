/*
 * Converts an AsyncInspectResultsAcknowledgement to and from a two-element list tagged "AIACK2":
 * inspect UUID, then status string. It shares the PUSH_ASYNC_INSPECT_RESULTS message type with
 * AsyncInspectResultsDataV2Handler but carries a different tag, "AIACK2" rather than "AIRES2".
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.messaging.AsyncInspectResultsAcknowledgement;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public class AsyncInspectResultsDataAcknowledgementV2Handler implements DeploymentVersionedHandler<AsyncInspectResultsAcknowledgement, List> {

    private static final String ASYNC_INSPECT_RESULTS_DATA_V2_TAG = "AIACK2";

    private static final int INSPECT_UUID_INDEX = 0;
    private static final int INSPECT_STATUS_INDEX = 1;

    public String getTag() {
        return ASYNC_INSPECT_RESULTS_DATA_V2_TAG;
    }

    public Class getHandledClass() {
        return AsyncInspectResultsAcknowledgement.class;
    }

    public double getVersion() {
        return V2;
    }

    public Set<DeploymentMessageType> getSupportedMessageTypes() {
        return ImmutableSet.of(DeploymentMessageType.PUSH_ASYNC_INSPECT_RESULTS);
    }

    public AsyncInspectResultsAcknowledgement fromRep(final List list) {
        // The status string must name an AsyncInspectStatus constant, or valueOf throws
        // IllegalArgumentException.
        return new AsyncInspectResultsAcknowledgement((String) list.get(INSPECT_UUID_INDEX),
            AsyncInspectResultsAcknowledgement.AsyncInspectStatus.valueOf((String) list.get(INSPECT_STATUS_INDEX)));
    }

    public String tag(final AsyncInspectResultsAcknowledgement o) {
        return ASYNC_INSPECT_RESULTS_DATA_V2_TAG;
    }

    public List rep(final AsyncInspectResultsAcknowledgement o) {
        // ImmutableList.of throws NullPointerException for a null UUID, and a null status fails at
        // toString(). fromRep parses this status string back with valueOf.
        return ImmutableList.of(o.getInspectUuid(), o.getStatus().toString());
    }
}
