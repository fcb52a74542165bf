// Host stand-in: the import engine's error for a document that is not a readable package.
package com.torneno.ix.xml;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class InvalidPackageException extends AppianException {
  public InvalidPackageException() {
    super("The document is not a valid package");
  }

  public InvalidPackageException(String message) {
    super(message);
  }

  public InvalidPackageException(String message, Throwable cause) {
    super(message, cause);
  }
}
