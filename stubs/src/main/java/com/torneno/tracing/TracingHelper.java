// Host stand-in: the platform's tracing (nested spans per thread, tags on the current span).
package com.torneno.tracing;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TracingHelper {
  private static final Logger LOG = LoggerFactory.getLogger(TracingHelper.class);
  private static final ThreadLocal<CloseableSpan> CURRENT = new ThreadLocal<>();

  private TracingHelper() {
  }

  /** Starts a span inside the thread's current one; it is current until closed. */
  public static CloseableSpan createCloseableSpan(String name) {
    CloseableSpan span = new CloseableSpan(name, CURRENT.get());
    CURRENT.set(span);
    return span;
  }

  /** Tags the thread's current span; without one the tag is only logged. */
  public static void setTag(String key, int value) {
    CloseableSpan span = CURRENT.get();
    if (span == null) {
      LOG.debug("Tag {}={} outside any span", key, value);
    } else {
      span.setTag(key, value);
    }
  }

  static void ended(CloseableSpan span) {
    if (CURRENT.get() == span) {
      if (span.getParent() == null) {
        CURRENT.remove();
      } else {
        CURRENT.set(span.getParent());
      }
    }
  }
}
