/*
 * Converts AsyncInspectResultsData to and from a three-element list tagged "AIRES2" for
 * PUSH_ASYNC_INSPECT_RESULTS messages at version V2. The list holds the inspect UUID, the inspect
 * results as a JSON string and the request status name. rep and fromRep use the same three index
 * constants.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.messaging.AsyncInspectResultsData;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public class AsyncInspectResultsDataV2Handler implements DeploymentVersionedHandler<AsyncInspectResultsData, List> {

    private static final String ASYNC_INSPECT_RESULTS_DATA_V2_TAG = "AIRES2";

    private static final int INSPECT_UUID_INDEX = 0;
    private static final int JSON_INSPECT_RESULTS_INDEX = 1;
    private static final int INSPECT_STATUS_INDEX = 2;

    public String getTag() {
        return ASYNC_INSPECT_RESULTS_DATA_V2_TAG;
    }

    public Class getHandledClass() {
        return AsyncInspectResultsData.class;
    }

    public double getVersion() {
        return V2;
    }

    public Set<DeploymentMessageType> getSupportedMessageTypes() {
        return ImmutableSet.of(DeploymentMessageType.PUSH_ASYNC_INSPECT_RESULTS);
    }

    /**
     * The status string must be an InspectionRequestStatus constant name, or valueOf throws
     * IllegalArgumentException. The two string positions are only cast.
     */
    public AsyncInspectResultsData fromRep(final List list) {
        return new AsyncInspectResultsData((String) list.get(INSPECT_UUID_INDEX),
            (String) list.get(JSON_INSPECT_RESULTS_INDEX),
            AsyncInspectResultsData.InspectionRequestStatus.valueOf((String) list.get(INSPECT_STATUS_INDEX)));
    }

    public String tag(final AsyncInspectResultsData o) {
        return ASYNC_INSPECT_RESULTS_DATA_V2_TAG;
    }

    public List rep(final AsyncInspectResultsData o) {
        // Guava's ImmutableList.of rejects nulls, so the UUID and JSON results must both be
        // non-null. The status must also be non-null for name() to succeed.
        return ImmutableList.of(o.getInspectUuid(), o.getJsonInspectResults(), o.getStatus().name());
    }
}
