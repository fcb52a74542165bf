// Host stand-in: a span of the platform's tracing (timed from creation to close, with tags).
package com.torneno.tracing;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Closing ends the span (once), makes its parent current again and logs its duration and tags. */
public class CloseableSpan implements AutoCloseable {
  private static final Logger LOG = LoggerFactory.getLogger(CloseableSpan.class);

  private final String name;
  private final CloseableSpan parent;
  private final long startNanos = System.nanoTime();
  private final Map<String,Object> tags = new LinkedHashMap<>();
  private boolean closed;

  CloseableSpan(String name, CloseableSpan parent) {
    this.name = name;
    this.parent = parent;
  }

  CloseableSpan getParent() {
    return parent;
  }

  synchronized void setTag(String key, Object value) {
    tags.put(key, value);
  }

  @Override
  public void close() {
    synchronized (this) {
      if (closed) {
        return;
      }
      closed = true;
    }
    TracingHelper.ended(this);
    LOG.debug("Span {} took {} ms, tags {}", name, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos), tags);
  }
}
