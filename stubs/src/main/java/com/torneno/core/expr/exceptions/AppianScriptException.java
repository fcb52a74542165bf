// Host stand-in: the unchecked error of an expression evaluation.
package com.torneno.core.expr.exceptions;

public class AppianScriptException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  public AppianScriptException(String message) {
    super(message);
  }

  public AppianScriptException(String message, Throwable cause) {
    super(message, cause);
  }

  public AppianScriptException(Throwable cause) {
    super(cause);
  }
}
