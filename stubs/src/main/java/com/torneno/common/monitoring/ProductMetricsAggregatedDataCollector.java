// Host stand-in: the platform's product metrics (named counters with their totals, kept in memory and logged).
package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each metric counts how often it was recorded and sums the recorded values; every recording is
 * logged with the new count and total.
 */
public final class ProductMetricsAggregatedDataCollector {
  private static final Logger LOG = LoggerFactory.getLogger(ProductMetricsAggregatedDataCollector.class);
  private static final Map<String,Aggregate> METRICS = new ConcurrentHashMap<>();

  private ProductMetricsAggregatedDataCollector() {
  }

  /** One occurrence (value 1). */
  public static void recordData(String key) {
    recordData(key, 1L);
  }

  public static void recordData(String key, long value) {
    Aggregate aggregate = METRICS.computeIfAbsent(key, k -> new Aggregate());
    long count = aggregate.count.incrementAndGet();
    long total = aggregate.total.addAndGet(value);
    LOG.info("Product metric {}: recorded {} (count {}, total {})", key, value, count, total);
  }

  /** The time since {@code startNanoTime} (a {@link System#nanoTime()} reading), in milliseconds. */
  public static void recordTimeNanos(String key, long startNanoTime) {
    recordData(key, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanoTime));
  }

  private static final class Aggregate {
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong total = new AtomicLong();
  }
}
