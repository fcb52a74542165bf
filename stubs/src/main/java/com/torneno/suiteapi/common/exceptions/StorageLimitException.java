// Host stand-in: the platform's StorageLimitException.
package com.torneno.suiteapi.common.exceptions;

public class StorageLimitException extends AppianException {
  public StorageLimitException(String message) {
    super(message);
  }
}
