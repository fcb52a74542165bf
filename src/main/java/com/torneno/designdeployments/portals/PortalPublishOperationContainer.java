/*
 * Tracks one portal publish until it settles, and stores the outcome on the DeploymentPortal.
 * calculateStatus is called repeatedly; it returns false while the administration service reports
 * a transient state. Once a final state or an exception arrives, it stores PUBLISHED,
 * PUBLISHED_FAIL_WHALE or PUBLISH_ERRORED and returns true. failWithTimeout instead forces
 * PUBLISH_ERRORED and marks the timeout. onFinalCall then logs the outcome and adds it to the
 * shared PortalPublishingStats.
 */
package com.torneno.designdeployments.portals;

import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.persistence.DeploymentPortalStatus;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.publicportal.service.data.PortalDetails;
import com.torneno.publicportal.service.data.PortalStatus;

/**
 * A {@link PortalOperationContainer} for publishing a portal.
 */
public class PortalPublishOperationContainer implements PortalOperationContainer {

    /**
     * Message keys passed to PortalLogger. The completion, timeout and error messages take the
     * portal UUID and name; the status error also adds the exception's localized message.
     */
    static final String PORTAL_COMPLETE_PUBLISH_OR_UPDATE_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.completedPublishing";
    static final String PORTAL_TIMEOUT_PUBLISH_OR_UPDATE_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.publishTimeout";
    static final String PORTAL_ERROR_PUBLISH_OR_UPDATE_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.publishStateError";
    static final String PORTAL_STATUS_ERROR_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.statusError";


    private final PortalAdministrationService pas;

    private final DeploymentPortal deploymentPortal;
    private final String portalName;
    private final String portalServerlessWebappUuid;
    private final PortalLogger logger;

    /**
     * Set only by failWithTimeout. onFinalCall checks it first, so a timeout is reported as a
     * timeout whatever status is stored.
     */
    boolean hasTimedOut;

    public PortalPublishOperationContainer(
        PortalAdministrationService pas,
        DeploymentPortal deploymentPortal,
        String portalName,
        String portalServerlessWebappUuid,
        PortalLogger logger) {

        this.pas = pas;
        this.deploymentPortal = deploymentPortal;
        this.portalName = portalName;
        this.portalServerlessWebappUuid = portalServerlessWebappUuid;
        this.logger = logger;
    }


    @Override
    public boolean calculateStatus() {

        try {
            PortalDetails portalDetails = pas.getPortal(portalServerlessWebappUuid);
            // A null lookup result is treated as UNKNOWN and handled by the same checks as any
            // other status.
            PortalStatus currentStatus = portalDetails != null ? portalDetails.getStatus() : PortalStatus.UNKNOWN;

            // Not done yet, so we return false
            if (currentStatus.isTransient()) {
                // False tells the caller the state is not final yet; deploymentPortal is left
                // unchanged.
                return false;
            }

            // If not transient, we can update that status column correctly
            if (currentStatus.equals(PortalStatus.ACTIVE)) {
                deploymentPortal.setDeploymentPortalStatus(DeploymentPortalStatus.PUBLISHED);
            } else if (currentStatus.equals(PortalStatus.ACTIVE_FAIL_WHALE)) {
                deploymentPortal.setDeploymentPortalStatus(DeploymentPortalStatus.PUBLISHED_FAIL_WHALE);
            } else {
                // in any other case, we mark as failed
                deploymentPortal.setDeploymentPortalStatus(DeploymentPortalStatus.PUBLISH_ERRORED);
            }

        } catch (Exception e) {
            // Any exception while reading the status is logged and ends polling as
            // PUBLISH_ERRORED, instead of propagating.
            logger.log(deploymentPortal, Diagnostic.Level.ERROR, PORTAL_STATUS_ERROR_KEY, getStatusErrorMessageParams(e));
            deploymentPortal.setDeploymentPortalStatus(DeploymentPortalStatus.PUBLISH_ERRORED);
        }

        // True for every non-transient status and after an exception, meaning polling can stop.
        return true;
    }

    @Override
    public boolean failWithTimeout() {
        // Returns true like a final calculateStatus, so the operation is finished.
        deploymentPortal.setDeploymentPortalStatus(DeploymentPortalStatus.PUBLISH_ERRORED);
        hasTimedOut = true;
        return true;
    }

    @Override
    public boolean checkIfInFailedState() {
        DeploymentPortalStatus status = this.deploymentPortal.getDeploymentPortalStatus();
        // PUBLISHED_FAIL_WHALE counts as failed here, even though onFinalCall neither logs it nor
        // counts it.
        return status == DeploymentPortalStatus.PUBLISH_ERRORED || status == DeploymentPortalStatus.PUBLISHED_FAIL_WHALE;
    }

    @Override
    public void onFinalCall(PortalPublishingStats stats) {
        // Branches are checked in order: timeout, PUBLISHED, PUBLISH_ERRORED, then the rest.
        // Example: a timed-out portal also holds PUBLISH_ERRORED, but only countOfPublishTimeout
        // rises and only the timeout message is logged.
        if (hasTimedOut) {
            logger.log(this.deploymentPortal, Diagnostic.Level.ERROR, PORTAL_TIMEOUT_PUBLISH_OR_UPDATE_KEY, getFinalMessageParams());
            stats.countOfPublishTimeout++;
        } else if (deploymentPortal.getDeploymentPortalStatus() == DeploymentPortalStatus.PUBLISHED) {
            logger.log(this.deploymentPortal, Diagnostic.Level.INFO, PORTAL_COMPLETE_PUBLISH_OR_UPDATE_KEY, getFinalMessageParams());
            stats.countOfSuccessfulPublish++;
        } else if (deploymentPortal.getDeploymentPortalStatus() == DeploymentPortalStatus.PUBLISH_ERRORED) {
            logger.log(this.deploymentPortal, Diagnostic.Level.ERROR, PORTAL_ERROR_PUBLISH_OR_UPDATE_KEY, getFinalMessageParams());
            stats.countOfFailedPublish++;
        } else if (deploymentPortal.getDeploymentPortalStatus() != DeploymentPortalStatus.PUBLISHED_FAIL_WHALE) {
            // Any remaining status other than PUBLISHED_FAIL_WHALE is counted as a failure without
            // a log entry; PUBLISHED_FAIL_WHALE adds to no counter.
            stats.countOfFailedPublish++;
        }
    }

    private String[] getFinalMessageParams() {
        return new String[]{deploymentPortal.getPortalUuid(), portalName};
    }

    private String[] getStatusErrorMessageParams(Exception error) {
        return new String[]{deploymentPortal.getPortalUuid(), portalName, error.getLocalizedMessage()};
    }
}
