// Host stand-in: the platform's application exception ApplicationNotFoundException.
package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class ApplicationNotFoundException extends AppianException {
  public ApplicationNotFoundException(String message) {
    super(message);
  }
}
