// Host stand-in: the platform's lookup of an error code by its code string.
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.ErrorCode;

public final class AppianErrorCode {
  private AppianErrorCode() {
  }

  /** The error code whose code string is given; GENERIC_RUNTIME_ERROR for an unknown or null code. */
  public static ErrorCode toErrorCode(String code) {
    for (ErrorCode errorCode : ErrorCode.values()) {
      if (errorCode.toString().equals(code)) {
        return errorCode;
      }
    }
    return ErrorCode.GENERIC_RUNTIME_ERROR;
  }
}
