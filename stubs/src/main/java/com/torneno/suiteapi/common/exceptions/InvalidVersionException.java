// Host stand-in: the platform's InvalidVersionException.
package com.torneno.suiteapi.common.exceptions;

public class InvalidVersionException extends AppianException {
  public InvalidVersionException(String message) {
    super(message);
  }
}
