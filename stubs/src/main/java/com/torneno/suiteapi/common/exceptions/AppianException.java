// Host stand-in: the platform's checked base exception.
package com.torneno.suiteapi.common.exceptions;

import java.util.Locale;

public class AppianException extends Exception {
  private final ErrorCode errorCode;
  private final Object[] args;

  public AppianException(String message) {
    super(message);
    this.errorCode = ErrorCode.GENERIC_RUNTIME_ERROR;
    this.args = new Object[] {message};
  }

  public AppianException(Throwable cause) {
    super(cause);
    this.errorCode = ErrorCode.GENERIC_RUNTIME_ERROR;
    this.args = new Object[] {cause == null ? null : cause.getMessage()};
  }

  public AppianException(String message, Throwable cause) {
    super(message, cause);
    this.errorCode = ErrorCode.GENERIC_RUNTIME_ERROR;
    this.args = new Object[] {message};
  }

  /** The message is the code's text in US English with the arguments filled in. */
  public AppianException(ErrorCode errorCode, Object... args) {
    super(errorCode.getMessage(new LocaleFormatter(Locale.US), args));
    this.errorCode = errorCode;
    this.args = args;
  }

  /** A code with a message of the subclass's own making. */
  protected AppianException(ErrorCode errorCode, String message, Object[] args) {
    super(message);
    this.errorCode = errorCode;
    this.args = args;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }

  public Object[] getErrorCodeArguments() {
    return args;
  }
}
