// Host stand-in: the platform's application exception InvalidNavigationItemException.
package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidNavigationItemException extends AppianException {
  public InvalidNavigationItemException(String message) {
    super(message);
  }
}
