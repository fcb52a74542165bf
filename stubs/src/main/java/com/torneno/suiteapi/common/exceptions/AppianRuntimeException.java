// Host stand-in: the platform's unchecked exception that carries an error code.
package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

public class AppianRuntimeException extends RuntimeException {
  private final ErrorCode errorCode;

  public AppianRuntimeException(ErrorCode errorCode, Object... args) {
    super(errorCode.getMessage(new LocaleFormatter(Locale.US), args));
    this.errorCode = errorCode;
  }

  public AppianRuntimeException(Throwable cause, ErrorCode errorCode, Object... args) {
    super(errorCode.getMessage(new LocaleFormatter(Locale.US), args), cause);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
