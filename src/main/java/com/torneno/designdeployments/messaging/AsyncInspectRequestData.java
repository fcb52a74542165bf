/*
 * Immutable carrier for one asynchronous inspect request: its request id, an optional export zip
 * reference and icfDocumentId, all final and set only in the constructor.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.designdeployments.messaging.transit.DeploymentFile;

public class AsyncInspectRequestData {
    private final String inspectRequestId;
    /**
     * Null means no package is attached; otherwise the receiving handler replaces it with one
     * pointing at the stored copy.
     */
    private final DeploymentFile exportZipFile;
    private final Long icfDocumentId;

    public AsyncInspectRequestData(String inspectRequestId, DeploymentFile exportZipFile, Long icfDocumentId) {
        this.inspectRequestId = inspectRequestId;
        this.exportZipFile = exportZipFile;
        this.icfDocumentId = icfDocumentId;
    }

    public String getInspectRequestId() {
        return inspectRequestId;
    }

    public DeploymentFile getExportZipFile() {
        return exportZipFile;
    }

    public Long getIcfDocumentId() {
        return icfDocumentId;
    }
}
