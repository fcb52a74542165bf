// Host stand-in: an expression function that designers may call by name.
package com.torneno.core.expr.fn;

public abstract class PublicFunction extends Function {
  private static final long serialVersionUID = 1L;
}
