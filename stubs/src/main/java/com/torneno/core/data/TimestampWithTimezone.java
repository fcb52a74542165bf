// Host stand-in: a timestamp together with the time zone it is shown in.
package com.torneno.core.data;

import java.io.Serializable;
import java.util.Objects;
import java.util.TimeZone;

/** A timestamp (storage of Type.TIMESTAMP: epoch milliseconds as Double) and a time zone. */
public final class TimestampWithTimezone implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Double timestamp;
  private final TimeZone timeZone;

  public TimestampWithTimezone(Double timestamp, TimeZone timeZone) {
    this.timestamp = timestamp;
    this.timeZone = timeZone;
  }

  public Double getTimestamp() {
    return timestamp;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof TimestampWithTimezone)) {
      return false;
    }
    TimestampWithTimezone other = (TimestampWithTimezone) o;
    return Objects.equals(timestamp, other.timestamp)
        && Objects.equals(timeZone == null ? null : timeZone.getID(), other.timeZone == null ? null : other.timeZone.getID());
  }

  @Override
  public int hashCode() {
    return Objects.hash(timestamp, timeZone == null ? null : timeZone.getID());
  }

  @Override
  public String toString() {
    if (timestamp == null) {
      return "";
    }
    java.time.ZoneId zone = timeZone == null ? java.time.ZoneOffset.UTC : timeZone.toZoneId();
    return java.time.Instant.ofEpochMilli(timestamp.longValue()).atZone(zone).toOffsetDateTime().toString();
  }
}
