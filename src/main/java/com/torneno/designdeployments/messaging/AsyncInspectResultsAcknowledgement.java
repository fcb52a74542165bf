/*
 * Mutable acknowledgement that pairs an inspect uuid with one of three outcomes; equals and
 * hashCode both use the two fields, so an instance changed through a setter may no longer be found
 * in a hash-based collection.
 */
package com.torneno.designdeployments.messaging;

import java.util.Objects;

public class AsyncInspectResultsAcknowledgement {
    /**
     * Either field may be null; equals compares them with Objects.equals, so two nulls match.
     */
    public enum AsyncInspectStatus {COMPLETED, NOT_FOUND, TIMED_OUT}

    private String inspectUuid;
    private AsyncInspectStatus status;

    public AsyncInspectResultsAcknowledgement(String inspectUuid, AsyncInspectStatus status) {
        this.inspectUuid = inspectUuid;
        this.status = status;
    }

    public String getInspectUuid() {
        return inspectUuid;
    }

    public AsyncInspectStatus getStatus() {
        return status;
    }

    public void setInspectUuid(String inspectUuid) {
        this.inspectUuid = inspectUuid;
    }

    public void setStatus(AsyncInspectStatus status) {
        this.status = status;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AsyncInspectResultsAcknowledgement that = (AsyncInspectResultsAcknowledgement) o;
        return Objects.equals(inspectUuid, that.inspectUuid) && Objects.equals(status, that.status);
    }

    @Override
    public int hashCode() {
        return Objects.hash(inspectUuid, status);
    }

    @Override
    public String toString() {
        return String.format("AsyncInspectResultsData{inspectUuid='%s', status='%s'}", inspectUuid, status);
    }
}
