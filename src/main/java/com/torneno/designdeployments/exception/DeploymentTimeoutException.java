/*
 * Deployment error reported under the timeout code; the three constructors only pass message and
 * cause through to DeploymentException.
 */
package com.torneno.designdeployments.exception;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class DeploymentTimeoutException extends DeploymentException {

  public DeploymentTimeoutException(String message) {
    super(message);
  }

  public DeploymentTimeoutException(Throwable cause) {
    super(cause);
  }

  public DeploymentTimeoutException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public ErrorCode getErrorCode() {
    return ErrorCode.DESIGN_DEPLOYMENT_TIMEOUT;
  }
}
