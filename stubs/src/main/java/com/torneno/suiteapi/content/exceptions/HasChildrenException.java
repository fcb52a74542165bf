// Host stand-in: the platform's content exception HasChildrenException.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class HasChildrenException extends AppianException {
  public HasChildrenException(String message) {
    super(message);
  }
}
