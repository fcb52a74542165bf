// Host stand-in: the unchecked error a function raises while it evaluates.
package com.torneno.core.expr.exceptions;

public class FunctionException extends AppianScriptException {
  private static final long serialVersionUID = 1L;

  public FunctionException(String message) {
    super(message);
  }

  public FunctionException(String message, Throwable cause) {
    super(message, cause);
  }
}
