/*
 * Result of an asynchronous inspection as carried in a PUSH_ASYNC_INSPECT_RESULTS message: the
 * inspect uuid, the results as a JSON string and a request status. All three are set only in the
 * constructor and have no setters.
 */
package com.torneno.designdeployments.messaging;

import java.util.Objects;

public class AsyncInspectResultsData {
    /**
     * Status of the inspection request itself, separate from the acknowledgement statuses.
     */
    public enum InspectionRequestStatus {FAILED, QUEUED, COMPLETED}

    private String inspectUuid;
    private String jsonInspectResults;
    private InspectionRequestStatus requestStatus;

    public AsyncInspectResultsData(
            String inspectUuid,
            String jsonInspectResults,
            InspectionRequestStatus requestStatus) {
        this.inspectUuid = inspectUuid;
        this.jsonInspectResults = jsonInspectResults;
        this.requestStatus = requestStatus;
    }

    public String getInspectUuid() {
        return inspectUuid;
    }

    public String getJsonInspectResults() {
        return jsonInspectResults;
    }

    public InspectionRequestStatus getStatus() {
        return requestStatus;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AsyncInspectResultsData that = (AsyncInspectResultsData) o;
        return Objects.equals(inspectUuid, that.inspectUuid) &&
                Objects.equals(jsonInspectResults, that.jsonInspectResults) &&
                requestStatus == that.requestStatus;
    }

    @Override
    public int hashCode() {
        // The hash leaves out requestStatus; this stays consistent with equals, since objects
        // equal on all three fields are also equal on these two.
        return Objects.hash(inspectUuid, jsonInspectResults);
    }

    @Override
    public String toString() {
        // Includes the full JSON, so logging an instance prints all of its results.
        return String.format("AsyncInspectResultsData{inspectUuid='%s', jsonInspectResults='%s', status='%s'}",
                inspectUuid,
                jsonInspectResults,
                requestStatus);
    }
}
