// Host stand-in: the platform's InvalidProcessModelException.
package com.torneno.suiteapi.common.exceptions;

public class InvalidProcessModelException extends AppianException {
  public InvalidProcessModelException(String message) {
    super(message);
  }
}
