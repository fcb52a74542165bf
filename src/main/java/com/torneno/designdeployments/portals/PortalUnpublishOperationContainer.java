/*
 * Tracks one portal unpublish after it has started, by polling the portal administration service
 * until the portal reaches a settled status. The outcome is stored as a status on the
 * DeploymentPortal. calculateStatus returns false while the remote status is transient and true
 * once a final status has been written. failWithTimeout marks the portal as errored and sets a
 * flag instead. checkIfInFailedState and onFinalCall read that shared status and flag, and
 * onFinalCall logs the result and updates the counters.
 */
package com.torneno.designdeployments.portals;

import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.persistence.DeploymentPortalStatus;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.publicportal.service.data.PortalDetails;
import com.torneno.publicportal.service.data.PortalStatus;

public class PortalUnpublishOperationContainer implements PortalOperationContainer {

  /**
   * Message keys for the three outcomes logged by onFinalCall; each one is logged with the portal
   * UUID and name from getFinalMessageParams.
   */
  final static String PORTAL_COMPLETE_UNPUBLISH_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.completedUnpublishing";
  final static String PORTAL_TIMEOUT_UNPUBLISH_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.unpublishTimeout";
  final static String PORTAL_ERROR_UNPUBLISH_KEY = "deployAcrossEnvironments.log.autopublishOrUnpublish.unpublishStateError";

  private final PortalAdministrationService pas;
  private final DeploymentPortal deploymentPortal;
  private final String portalName;
  private final String portalServerlessWebappUuid;
  private final PortalLogger logger;
  /**
   * Set only by failWithTimeout. onFinalCall checks it before the status, so a timeout is reported
   * as a timeout rather than as an ordinary unpublish error, even though both leave
   * UNPUBLISH_ERRORED.
   */
  private boolean hasTimedOut;

  public PortalUnpublishOperationContainer(PortalAdministrationService pas,
      DeploymentPortal deploymentPortal, String portalName, String portalServerlessWebappUuid, PortalLogger logger) {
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
      // A null details result is treated as DELETED, so a portal the service no longer returns
      // counts as successfully unpublished.
      final PortalStatus currentStatus = portalDetails != null ? portalDetails.getStatus() : PortalStatus.DELETED;
      // While the status is still transient the operation has not finished yet.
      if (currentStatus.isTransient()) {
        return false;
      }
      // Portal unpublished and removed.
      if (currentStatus.equals(PortalStatus.DELETED)) {
        deploymentPortal.setDeploymentPortalStatus(DeploymentPortalStatus.UNPUBLISHED);
      } else { // Failed to remove portal.
        deploymentPortal.setDeploymentPortalStatus(DeploymentPortalStatus.UNPUBLISH_ERRORED);
      }
    } catch (Exception e) {
      // Any exception from the lookup or the status checks is logged with its message and marks
      // the portal as errored; the method still returns true, so the operation is reported as
      // finished rather than retried.
      logger.log(deploymentPortal, Diagnostic.Level.ERROR,
          "deployAcrossEnvironments.log.autopublishOrUnpublish.statusError",
          getStatusErrorMessageParams(e));
      deploymentPortal.setDeploymentPortalStatus(DeploymentPortalStatus.UNPUBLISH_ERRORED);
    }
    return true;
  }

  @Override
  public boolean failWithTimeout() {
    // Reuses UNPUBLISH_ERRORED, so checkIfInFailedState also reports a timed-out unpublish as
    // failed.
    deploymentPortal.setDeploymentPortalStatus(DeploymentPortalStatus.UNPUBLISH_ERRORED);
    hasTimedOut = true;
    return true;
  }

  @Override
  public boolean checkIfInFailedState() {
    // Status is set to UNPUBLISH_ERRORED.
    return deploymentPortal.getDeploymentPortalStatus() == DeploymentPortalStatus.UNPUBLISH_ERRORED;
  }

  @Override
  public void onFinalCall(PortalPublishingStats stats) {
    // Order matters here, because a timed-out portal also carries UNPUBLISH_ERRORED and would
    // otherwise be counted as an ordinary failure.
    if (hasTimedOut) {
      logger.log(deploymentPortal, Diagnostic.Level.ERROR, PORTAL_TIMEOUT_UNPUBLISH_KEY, getFinalMessageParams());
      stats.countOfUnpublishTimeout++;
    }
    // Status has been set to UNPUBLISHED. This means the portal has been removed.
    else if (deploymentPortal.getDeploymentPortalStatus() == DeploymentPortalStatus.UNPUBLISHED) {
      logger.log(deploymentPortal, Diagnostic.Level.INFO, PORTAL_COMPLETE_UNPUBLISH_KEY, getFinalMessageParams());
      stats.countOfSuccessfulUnpublish++;
    }
    // Status has been set to UNPUBLISH_ERRORED because the portal has not been removed.
    else if (deploymentPortal.getDeploymentPortalStatus() == DeploymentPortalStatus.UNPUBLISH_ERRORED) {
      logger.log(deploymentPortal, Diagnostic.Level.ERROR, PORTAL_ERROR_UNPUBLISH_KEY, getFinalMessageParams());
      stats.countOfFailedUnpublish++;
    }
    // portal status is something other than those above.
    else {
      // Any other status is counted as a failed unpublish without writing a log entry.
      stats.countOfFailedUnpublish++;
    }
  }

  /**
   * Parameters for the final message keys: the stored portal UUID followed by the display name.
   */
  private String[] getFinalMessageParams() {
    return new String[] { deploymentPortal.getPortalUuid(), portalName };
  }

  /**
   * Same as getFinalMessageParams with the exception's localized message appended as a third
   * element, which may be null.
   */
  private String[] getStatusErrorMessageParams(Exception error) {
    return new String[] { deploymentPortal.getPortalUuid(), portalName, error.getLocalizedMessage() };
  }
}
