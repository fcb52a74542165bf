// Host stand-in: the platform's failure to reach a connected environment (connection refused, reset, bad answer).
package com.torneno.connectedenvironments;

public class EnvironmentCommunicationException extends EnvironmentException {
  private static final long serialVersionUID = 1L;

  public EnvironmentCommunicationException(String message) {
    super(message);
  }

  public EnvironmentCommunicationException(String message, Throwable cause) {
    super(message, cause);
  }
}
