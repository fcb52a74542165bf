// Host stand-in: the expression engine's sleep.
package com.torneno.core.expr.fn.looping;

public final class SleepAppianInternal {
  private SleepAppianInternal() {
  }

  /** Sleeps for the milliseconds; an interrupt ends the sleep early and keeps the thread's interrupt flag. */
  public static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
}
