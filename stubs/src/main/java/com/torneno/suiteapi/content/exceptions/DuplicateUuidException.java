// Host stand-in: the platform's content exception DuplicateUuidException.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class DuplicateUuidException extends AppianException {
  public DuplicateUuidException(String message) {
    super(message);
  }
}
