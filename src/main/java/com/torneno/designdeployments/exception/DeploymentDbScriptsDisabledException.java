/*
 * Deployment error reported under the code for disabled database script execution; its
 * constructors pass message and cause straight to DeploymentException.
 */
package com.torneno.designdeployments.exception;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class DeploymentDbScriptsDisabledException extends DeploymentException {

  public DeploymentDbScriptsDisabledException(String message) {
    super(message);
  }

  public DeploymentDbScriptsDisabledException(Throwable cause) {
    super(cause);
  }

  public DeploymentDbScriptsDisabledException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public ErrorCode getErrorCode() {
    return ErrorCode.DESIGN_DEPLOYMENT_EXECUTE_DB_SCRIPTS_DISABLED;
  }
}
