// Host stand-in: the platform's checked failure of a connected-environment operation.
package com.torneno.connectedenvironments;

public class EnvironmentException extends Exception {
  private static final long serialVersionUID = 1L;

  public EnvironmentException(String message) {
    super(message);
  }

  public EnvironmentException(String message, Throwable cause) {
    super(message, cause);
  }
}
