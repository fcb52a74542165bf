// Host stand-in: the platform's application exception UnavailableApplicationException.
package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class UnavailableApplicationException extends AppianException {
  public UnavailableApplicationException(String message) {
    super(message);
  }
}
