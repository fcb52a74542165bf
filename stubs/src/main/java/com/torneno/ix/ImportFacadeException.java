// Host stand-in: the import engine's error for a request it cannot run, with the kind of failure.
package com.torneno.ix;

import com.torneno.suiteapi.common.exceptions.AppianException;

public class ImportFacadeException extends AppianException {
  public enum ImportFailure {
    INVALID_PACKAGE,
    INVALID_SECONDARY_PACKAGE,
    INVALID_PARAMETER_FILE,
    INVALID_LOG,
    IMPORT_IN_PROGRESS,
    ASYNC_INSPECT_ERROR,
    ASYNC_INSPECT_REJECTION
  }

  private final ImportFailure failure;

  public ImportFacadeException(ImportFailure failure, String message) {
    super(message);
    this.failure = failure;
  }

  public ImportFacadeException(ImportFailure failure, String message, Throwable cause) {
    super(message, cause);
    this.failure = failure;
  }

  public ImportFailure getFailure() {
    return failure;
  }
}
