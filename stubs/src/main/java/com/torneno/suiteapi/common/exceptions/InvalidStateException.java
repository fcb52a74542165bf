// Host stand-in: the platform's InvalidStateException (something needed is not configured or not in the right state).
package com.torneno.suiteapi.common.exceptions;

public class InvalidStateException extends AppianException {
  public InvalidStateException(String message) {
    super(message);
  }
}
