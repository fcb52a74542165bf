/*
 * Deployment error reported under the deployment-disabled code.
 */
package com.torneno.designdeployments.exception;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class DeploymentDisabledException extends DeploymentException {

  /**
   * The message given here is the one getInternalMessage later returns, whatever getMessage() may
   * produce.
   */
  public DeploymentDisabledException(String message) {
    super(message);
  }

  public DeploymentDisabledException(Throwable cause) {
    super(cause);
  }

  public DeploymentDisabledException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public ErrorCode getErrorCode() {
    return ErrorCode.DESIGN_DEPLOYMENT_DISABLED;
  }
}
