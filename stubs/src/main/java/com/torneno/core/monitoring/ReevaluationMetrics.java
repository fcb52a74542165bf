// Host stand-in: timing of the parts of one expression evaluation (kept per kind and logged at debug).
package com.torneno.core.monitoring;

import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReevaluationMetrics {
  private static final Logger LOG = LoggerFactory.getLogger(ReevaluationMetrics.class);

  public enum Kind {
    BODY,
    PARAMETERS
  }

  private final Map<Kind, Long> started = new EnumMap<>(Kind.class);
  private final Map<Kind, Long> totalNanos = new EnumMap<>(Kind.class);

  public synchronized void start(Kind kind) {
    started.put(kind, System.nanoTime());
  }

  public synchronized void stop(Kind kind) {
    Long start = started.remove(kind);
    if (start != null) {
      long elapsed = System.nanoTime() - start;
      totalNanos.merge(kind, elapsed, Long::sum);
      LOG.debug("Evaluation part {} took {} ms", kind, elapsed / 1_000_000.0);
    }
  }

  /** Total nanoseconds measured for the kind. */
  public synchronized long getTotalNanos(Kind kind) {
    return totalNanos.getOrDefault(kind, 0L);
  }
}
