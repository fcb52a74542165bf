// Host stand-in: the export engine's error for a uuid that names no application or package.
package com.torneno.object.action.export;

public class InvalidUuidDuringExportException extends RuntimeException {
  public InvalidUuidDuringExportException(String message) {
    super(message);
  }
}
