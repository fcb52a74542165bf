// Host stand-in: the unchecked error for a call with too few or too many arguments.
package com.torneno.core.expr.exceptions;

public class ParameterCountException extends AppianScriptException {
  private static final long serialVersionUID = 1L;

  private final int count;
  private final int min;
  private final int max;

  public ParameterCountException(int count, int min, int max) {
    super(message(count, min, max));
    this.count = count;
    this.min = min;
    this.max = max;
  }

  private static String message(int count, int min, int max) {
    String expected = min == max ? String.valueOf(min) : (max == Integer.MAX_VALUE ? "at least " + min : min + " to " + max);
    return "Expected " + expected + " parameter(s), but found " + count;
  }

  /** Throws when the number of arguments (0 for null) is outside [min, max]. */
  public static void check(Object[] args, int min, int max) {
    int count = args == null ? 0 : args.length;
    if (count < min || count > max) {
      throw new ParameterCountException(count, min, max);
    }
  }

  /** The same check as {@link #check}. */
  public static void checkBackwardsCompatible(Object[] args, int min, int max) {
    check(args, min, max);
  }

  public int getCount() {
    return count;
  }

  public int getMin() {
    return min;
  }

  public int getMax() {
    return max;
  }
}
