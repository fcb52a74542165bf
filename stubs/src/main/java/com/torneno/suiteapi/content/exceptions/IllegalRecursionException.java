// Host stand-in: the platform's content exception IllegalRecursionException.
package com.torneno.suiteapi.content.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class IllegalRecursionException extends AppianException {
  public IllegalRecursionException(String message) {
    super(message);
  }
}
