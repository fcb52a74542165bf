package com.torneno.designdeployments.exception;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Class for all design deployment errors.
 */
public abstract class DeploymentException extends AppianException {

  /**
   * Null only when built from a cause alone; getInternalMessage then falls back to getMessage.
   */
  private final String originalErrorMessage;

  public DeploymentException(String message) {
    super(message);
    originalErrorMessage = message;
  }

  public DeploymentException(Throwable cause) {
    super(cause);
    originalErrorMessage = null;
  }

  public DeploymentException(String message, Throwable cause) {
    super(message, cause);
    originalErrorMessage = message;
  }

  /**
   * Return the message constructed at the time the exception was created.
   */
  public String getInternalMessage() {
    // Prefers the message passed at construction, since getMessage of a cause-only exception is
    // derived from the cause.
    return originalErrorMessage != null ? originalErrorMessage : getMessage();
  }
}
