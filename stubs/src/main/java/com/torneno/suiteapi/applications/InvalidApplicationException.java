// Host stand-in: the platform's application exception InvalidApplicationException.
package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidApplicationException extends AppianException {
  public InvalidApplicationException(String message) {
    super(message);
  }
}
