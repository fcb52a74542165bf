/*
 * Converts AsyncInspectRequestData to and from a three-element list tagged "AIREQ2" for
 * REQUEST_ASYNC_INSPECT_RESULTS messages at version V2. The list holds the inspect request id, the
 * export zip DeploymentFile and the optional ICF document id. rep always produces all three
 * positions, writing null for an absent ICF id. This keeps fromRep's read of position 2 within
 * range.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.messaging.AsyncInspectRequestData;
import com.torneno.designdeployments.messaging.transit.DeploymentFile;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AsyncInspectRequestDataV2Handler implements DeploymentVersionedHandler<AsyncInspectRequestData, List> {

    private static final String ASYNC_INSPECT_REQUEST_DATA_V2_TAG = "AIREQ2";

    private static final int INSPECT_CACHE_KEY = 0;
    private static final int EXPORT_ZIP_FILE = 1;
    private static final int ICF_DOCUMENT_ID = 2;

    public String getTag() {
        return ASYNC_INSPECT_REQUEST_DATA_V2_TAG;
    }

    public Class getHandledClass() {
        return AsyncInspectRequestData.class;
    }

    public double getVersion() {
        return V2;
    }

    public Set<DeploymentMessageType> getSupportedMessageTypes() {
        return ImmutableSet.of(DeploymentMessageType.REQUEST_ASYNC_INSPECT_RESULTS);
    }

    /**
     * A list shorter than three elements throws IndexOutOfBoundsException, and a null at any
     * position passes its cast and reaches the constructor as null.
     */
    public AsyncInspectRequestData fromRep(final List list) {
        return new AsyncInspectRequestData(
            (String) list.get(INSPECT_CACHE_KEY),
            (DeploymentFile) list.get(EXPORT_ZIP_FILE),
            (Long) list.get(ICF_DOCUMENT_ID));
    }

    public String tag(final AsyncInspectRequestData o) {
        return ASYNC_INSPECT_REQUEST_DATA_V2_TAG;
    }

    public List rep(final AsyncInspectRequestData o) {
        // A mutable ArrayList is used because it accepts the null ICF id, whereas Guava's
        // ImmutableList rejects null elements.
        final List list = new ArrayList();
        list.add(o.getInspectRequestId());
        list.add(o.getExportZipFile());

        // Both branches add a value, so position 2 always exists. Adding null in the else branch
        // keeps the list at three elements.
        Long icfDocId = o.getIcfDocumentId();
        if (icfDocId != null) {
            list.add(icfDocId);
        } else {
            list.add(null);
        }

        return list;
    }
}
