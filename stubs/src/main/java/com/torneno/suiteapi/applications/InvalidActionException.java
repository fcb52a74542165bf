// Host stand-in: the platform's application exception InvalidActionException.
package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidActionException extends AppianException {
  public InvalidActionException(String message) {
    super(message);
  }
}
