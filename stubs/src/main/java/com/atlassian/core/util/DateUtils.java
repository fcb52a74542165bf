// Host stand-in: the third-party date utilities (only their Duration units, as the module uses them).
package com.atlassian.core.util;

public final class DateUtils {
  private DateUtils() {
  }

  /** A unit of time; a configured number of these units is turned into milliseconds. */
  public enum Duration {
    SECOND(1000L),
    MINUTE(60_000L),
    HOUR(3_600_000L),
    DAY(86_400_000L);

    private final long milliseconds;

    Duration(long milliseconds) {
      this.milliseconds = milliseconds;
    }

    public long getMilliseconds() {
      return milliseconds;
    }
  }
}
