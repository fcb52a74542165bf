/*
 * Deployment error reported under the code for disabled plugin deployment.
 */
package com.torneno.designdeployments.exception;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class DeploymentPluginsDisabledException extends DeploymentException {

  public DeploymentPluginsDisabledException(String message) {
    super(message);
  }

  /**
   * Without a message, getInternalMessage returns getMessage(), which then comes from the
   * superclass's handling of the cause.
   */
  public DeploymentPluginsDisabledException(Throwable cause) {
    super(cause);
  }

  public DeploymentPluginsDisabledException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public ErrorCode getErrorCode() {
    return ErrorCode.DESIGN_DEPLOYMENT_DEPLOY_PLUGINS_DISABLED;
  }
}
