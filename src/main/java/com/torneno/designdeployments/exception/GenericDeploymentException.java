/*
 * Deployment error reported under the generic deployment code, for failures that have no more
 * specific code among these classes.
 */
package com.torneno.designdeployments.exception;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class GenericDeploymentException extends DeploymentException {

  public GenericDeploymentException(String message) {
    super(message);
  }

  public GenericDeploymentException(Throwable cause) {
    super(cause);
  }

  public GenericDeploymentException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public ErrorCode getErrorCode() {
    return ErrorCode.DESIGN_DEPLOYMENT_GENERIC_EXCEPTION;
  }
}
