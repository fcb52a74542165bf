/*
 * Holds mutable outcome counters shared across one batch publishing run, plus the construction
 * time used to time the batch. The publishing handler and the suppliers increment the public
 * fields directly, and equality and hashing compare only the seven counters.
 */
package com.torneno.designdeployments.portals;

import java.util.Objects;

//DTO for tracking outcomes from batch publishing activity (e.g. during deployments)
public class PortalPublishingStats {

    public int countOfSuccessfulPublish;
    public int countOfFailWhalePublish;
    public int countOfFailedPublish;
    public int countOfPublishTimeout;
    public int countOfSuccessfulUnpublish;
    public int countOfFailedUnpublish;
    public int countOfUnpublishTimeout;
    /**
     * Set once when the object is built and left out of equals and hashCode, so two stats with
     * equal counts are equal even if they were created at different times.
     */
    public final long currentTimeMillisAtBirth = System.currentTimeMillis();

    @Override
    public int hashCode() {
        return Objects.hash(countOfSuccessfulPublish, countOfFailWhalePublish, countOfFailedPublish, countOfPublishTimeout,
                countOfSuccessfulUnpublish, countOfFailedUnpublish, countOfUnpublishTimeout);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PortalPublishingStats other = (PortalPublishingStats) obj;
        return countOfSuccessfulPublish == other.countOfSuccessfulPublish &&
                countOfFailWhalePublish == other.countOfFailWhalePublish &&
                countOfFailedPublish == other.countOfFailedPublish &&
                countOfPublishTimeout == other.countOfPublishTimeout &&
                countOfSuccessfulUnpublish == other.countOfSuccessfulUnpublish &&
                countOfFailedUnpublish == other.countOfFailedUnpublish &&
                countOfUnpublishTimeout == other.countOfUnpublishTimeout;
    }

    /**
     * Timeout counters are not checked here, so stats whose only nonzero count is
     * countOfPublishTimeout or countOfUnpublishTimeout return false.
     */
    public boolean hasPortals() {
        return countOfSuccessfulPublish > 0 || countOfFailWhalePublish > 0 || countOfFailedPublish > 0 ||
                countOfSuccessfulUnpublish > 0 || countOfFailedUnpublish > 0;
    }
}
