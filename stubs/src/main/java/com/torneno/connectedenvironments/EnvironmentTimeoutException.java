// Host stand-in: the platform's timeout of a request to a connected environment.
package com.torneno.connectedenvironments;

public class EnvironmentTimeoutException extends EnvironmentException {
  private static final long serialVersionUID = 1L;

  public EnvironmentTimeoutException(String message, Throwable cause) {
    super(message, cause);
  }
}
