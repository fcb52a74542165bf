// Host stand-in: the platform's storage failure (checked, unrelated to IOException).
package com.torneno.suiteapi.common.exceptions;

public class AppianStorageException extends AppianException {
  public AppianStorageException(String message, Throwable cause) {
    super(message, cause);
  }
}
