// Host stand-in: the platform's stopwatch (started when made).
package com.torneno.common.monitoring;

import java.util.concurrent.TimeUnit;

public class Stopwatch {
  private final long startNanos = System.nanoTime();

  /** Milliseconds since this stopwatch was made. */
  public long measureMillis() {
    return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos);
  }
}
