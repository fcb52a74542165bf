// Host stand-in: the platform's content exception InsufficientNameUniquenessException.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InsufficientNameUniquenessException extends AppianException {
  public InsufficientNameUniquenessException(String message) {
    super(message);
  }
}
