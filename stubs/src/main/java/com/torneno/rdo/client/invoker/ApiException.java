// Host stand-in: the generated client's error of a call to a remote design-object service.
package com.torneno.rdo.client.invoker;

public class ApiException extends Exception {
  public ApiException(String message) {
    super(message);
  }

  public ApiException(String message, Throwable cause) {
    super(message, cause);
  }
}
