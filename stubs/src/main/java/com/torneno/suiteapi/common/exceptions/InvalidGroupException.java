// Host stand-in: the platform's InvalidGroupException.
package com.torneno.suiteapi.common.exceptions;

public class InvalidGroupException extends AppianException {
  public InvalidGroupException(String message) {
    super(message);
  }
}
