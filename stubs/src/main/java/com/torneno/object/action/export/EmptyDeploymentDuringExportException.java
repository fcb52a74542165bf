// Host stand-in: the export engine's error for an export that would hold no object.
package com.torneno.object.action.export;

public class EmptyDeploymentDuringExportException extends RuntimeException {
  public EmptyDeploymentDuringExportException(String message) {
    super(message);
  }
}
