/*
 * Converts ImportDetails to and from a seven-element list tagged "ID1" for STATUS_WITH_DETAILS
 * messages at version V1. The list holds the state name followed by the failed, imported,
 * expected, skipped, missing-group-error and warning counters. fromRep and rep delegate to public
 * static helpers, so other code can do the same mapping without a handler instance. Both helpers
 * rely on the same index constants for the order of the list.
 */
package com.torneno.designdeployments.messaging.transit.v1;

import com.torneno.applications.ImportDetails;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ImportDetailsV1Handler implements DeploymentVersionedHandler<ImportDetails, List> {

    private static final String IMPORT_DETAILS_V1_TAG = "ID1";

    /**
     * The state must stay first and the six counters must stay in this order for both helpers to
     * agree.
     */
    private static final int STATE_INDEX = 0;
    private static final int FAILED_INDEX = 1;
    private static final int IMPORTED_INDEX = 2;
    private static final int EXPECTED_INDEX = 3;
    private static final int SKIPPED_INDEX = 4;
    private static final int MISSING_GROUP_INDEX = 5;
    private static final int WARNINGS_INDEX = 6;

    public String getTag() {
        return IMPORT_DETAILS_V1_TAG;
    }

    public Class getHandledClass() {
        return ImportDetails.class;
    }

    public double getVersion() {
        return V1;
    }

    public Set<DeploymentMessageType> getSupportedMessageTypes() {
        return ImmutableSet.of(DeploymentMessageType.STATUS_WITH_DETAILS);
    }

    public ImportDetails fromRep(final List list) {
        return fromListToImportDetails(list);
    }

    public static ImportDetails fromListToImportDetails(List list) {
        final ImportDetails importDetails = new ImportDetails();
        // The state string must be an ImportDetails.State constant name, or valueOf throws
        // IllegalArgumentException.
        importDetails.setState(ImportDetails.State.valueOf((String) list.get(STATE_INDEX)));
        // The element must be a boxed Long, since casting Object to long unboxes through Long and
        // an Integer element throws ClassCastException. The narrowing to int keeps only the low 32
        // bits, so a value above Integer.MAX_VALUE wraps.
        importDetails.setNumFailed((int) (long) list.get(FAILED_INDEX));
        importDetails.setNumImported((int) (long) list.get(IMPORTED_INDEX));
        importDetails.setNumExpected((int) (long) list.get(EXPECTED_INDEX));
        importDetails.setNumSkipped((int) (long) list.get(SKIPPED_INDEX));
        importDetails.setNumMissingGroupErrors((int) (long) list.get(MISSING_GROUP_INDEX));
        importDetails.setNumWarnings((int) (long) list.get(WARNINGS_INDEX));
        return importDetails;
    }

    public String tag(final ImportDetails importDetails) {
        return IMPORT_DETAILS_V1_TAG;
    }

    public List rep(final ImportDetails importDetails) {
        return fromImportDetailsToList(importDetails);
    }

    public static List fromImportDetailsToList(ImportDetails importDetails) {
        List list = new ArrayList();
        // getState() must be non-null, or name() throws.
        list.add(importDetails.getState().name());
        // The counters are added as boxed int values, in the same order the index constants read
        // them back.
        list.add(importDetails.getNumFailed());
        list.add(importDetails.getNumImported());
        list.add(importDetails.getNumExpected());
        list.add(importDetails.getNumSkipped());
        list.add(importDetails.getNumMissingGroupErrors());
        list.add(importDetails.getNumWarnings());
        return list;
    }
}
