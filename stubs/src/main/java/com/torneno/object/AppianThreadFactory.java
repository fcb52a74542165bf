// Host stand-in: the platform's thread factory (named daemon threads of one pool).
package com.torneno.object;

import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Makes daemon threads named {@code <prefix>-<n>}; an exception that escapes a thread is logged.
 * The platform's threads take nothing from the toggle configuration in this stand-in.
 */
public class AppianThreadFactory implements ThreadFactory {
  private static final Logger LOG = LoggerFactory.getLogger(AppianThreadFactory.class);

  private final String prefix;
  private final AtomicInteger count = new AtomicInteger();

  public AppianThreadFactory(String prefix, FeatureToggleConfiguration featureToggleConfiguration) {
    this.prefix = prefix;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    Thread thread = new Thread(runnable, prefix + "-" + count.incrementAndGet());
    thread.setDaemon(true);
    thread.setUncaughtExceptionHandler((t, e) -> LOG.error("Thread {} ended with an exception", t.getName(), e));
    return thread;
  }
}
