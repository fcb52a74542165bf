// Host stand-in: the platform's exception for a user without the rights an action needs.
package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import java.util.Locale;

public class InsufficientPrivilegesException extends AppianException {
  public InsufficientPrivilegesException(String message) {
    super(message);
  }

  /** The user lacks the rights on the object (an application, a deployment, ...). */
  public InsufficientPrivilegesException(String username, Object object, ErrorCode errorCode) {
    super(errorCode, errorCode.getMessage(new LocaleFormatter(Locale.US)) + " (user " + username + ", " + object + ")",
        new Object[0]);
  }
}
