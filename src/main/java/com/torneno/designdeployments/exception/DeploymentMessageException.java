/*
 * Deployment error reported under the message exception code; each constructor passes its message
 * and cause unchanged to DeploymentException.
 */
package com.torneno.designdeployments.exception;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class DeploymentMessageException extends DeploymentException {

  public DeploymentMessageException(String message) {
    super(message);
  }

  public DeploymentMessageException(Throwable cause) {
    super(cause);
  }

  public DeploymentMessageException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public ErrorCode getErrorCode() {
    return ErrorCode.DESIGN_DEPLOYMENT_MESSAGE_EXCEPTION;
  }
}
