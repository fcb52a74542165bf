/*
 * Immutable pair of a document ID and a flag telling whether that document is encrypted, with no
 * behavior beyond its getters.
 */
package com.torneno.designdeployments.messaging.transit;

public class DeploymentFile {

    private final long docId;

    private final boolean isEncrypted;

    public DeploymentFile(long docId, boolean isEncrypted) {
        this.docId = docId;
        this.isEncrypted = isEncrypted;
    }

    public long getDocId() {
        return docId;
    }

    public boolean isEncrypted() {
        return isEncrypted;
    }

}
