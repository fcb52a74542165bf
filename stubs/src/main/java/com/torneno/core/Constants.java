// Host stand-in: the expression engine's constants (storage of the Boolean type).
package com.torneno.core;

public final class Constants {
  /** Storage of a true Boolean value. */
  public static final Integer BOOLEAN_TRUE = 1;
  /** Storage of a false Boolean value. */
  public static final Integer BOOLEAN_FALSE = 0;

  private Constants() {
  }
}
