// Host stand-in: the platform's content exception InvalidTypeMaskException.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidTypeMaskException extends AppianException {
  public InvalidTypeMaskException(String message) {
    super(message);
  }
}
