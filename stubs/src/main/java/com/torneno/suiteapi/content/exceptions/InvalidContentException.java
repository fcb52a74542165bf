// Host stand-in: the platform's content exception InvalidContentException.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidContentException extends AppianException {
  public InvalidContentException(String message) {
    super(message);
  }
}
