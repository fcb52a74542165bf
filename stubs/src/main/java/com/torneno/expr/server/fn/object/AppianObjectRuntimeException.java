// Host stand-in: the object functions' unchecked error.
package com.torneno.expr.server.fn.object;

public class AppianObjectRuntimeException extends RuntimeException {
  public AppianObjectRuntimeException(String message) {
    super(message);
  }

  public AppianObjectRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }
}
