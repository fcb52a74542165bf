/*
 * Deployment error reported under the DDL SQL error code.
 */
package com.torneno.designdeployments.exception;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class DeploymentDatabaseScriptException extends DeploymentException {

  public DeploymentDatabaseScriptException(String message) {
    super(message);
  }

  /**
   * Given only a cause, DeploymentException keeps no original message, so getInternalMessage falls
   * back to getMessage().
   */
  public DeploymentDatabaseScriptException(Throwable cause) {
    super(cause);
  }

  public DeploymentDatabaseScriptException(String message, Throwable cause) {
    super(message, cause);
  }

  @Override
  public ErrorCode getErrorCode() {
    return ErrorCode.DESIGN_DEPLOYMENT_DDL_SQL_EXCEPTION;
  }
}
