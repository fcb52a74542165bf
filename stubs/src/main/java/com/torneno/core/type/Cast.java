// Host stand-in: the expression engine's conversions between its date/time storage and Java times.
package com.torneno.core.type;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;

/** Timestamp storage: Double epoch milliseconds. Date storage: Integer days since 1970-01-01. */
public final class Cast {
  private Cast() {
  }

  /** The timestamp storage of epoch milliseconds. */
  public static Double toKTimestamp(long epochMillis) {
    return (double) epochMillis;
  }

  /** The timestamp storage of epoch milliseconds (null stays null). */
  public static Double toKTimestamp(Long epochMillis) {
    return epochMillis == null ? null : (double) epochMillis.longValue();
  }

  /** Epoch milliseconds of a timestamp storage. */
  public static long toJavaTimestamp(Double kTimestamp) {
    return kTimestamp.longValue();
  }

  /** The start (UTC) of the day of a date storage. */
  public static LocalDateTime toJavaDate(int kDate) {
    return LocalDate.ofEpochDay(kDate).atStartOfDay();
  }

  /** The date storage of a day. */
  public static int toKDate(LocalDate date) {
    return (int) date.toEpochDay();
  }

  /** The date storage of the UTC day of epoch milliseconds. */
  public static int toKDate(long epochMillis) {
    return (int) java.time.Instant.ofEpochMilli(epochMillis).atOffset(ZoneOffset.UTC).toLocalDate().toEpochDay();
  }
}
