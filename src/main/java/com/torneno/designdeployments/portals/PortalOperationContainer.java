package com.torneno.designdeployments.portals;

/**
 * An operation on a deployment portal whose status is polled until it is final.
 */
public interface PortalOperationContainer {

    /**
     * Returns true once a final status has been reached, and false while it is still pending.
     */
    boolean calculateStatus();

    /**
     * Marks the operation failed after polling gives up.
     */
    boolean failWithTimeout();

    boolean checkIfInFailedState();

    /**
     * Called once polling ends, to log the outcome and update the stats.
     */
    void onFinalCall(PortalPublishingStats stats);

}
