// Host stand-in: the platform's periodic metrics logger (runs its task every period on a timer).
package com.torneno.common.monitoring;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Starts its timer when the bean is ready: every {@link #getLogPeriodMs()} (asked anew for each
 * wait) it runs {@link #getLoggingRunnable()} if {@link #isLoggingEnabled()}. A failing run is
 * logged and the next one still comes. The timer stops with the context.
 */
public abstract class AbstractLogScheduler implements InitializingBean, DisposableBean {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractLogScheduler.class);

  private ScheduledExecutorService timer;

  protected abstract Runnable getLoggingRunnable();

  protected abstract boolean isLoggingEnabled();

  protected abstract long getLogPeriodMs();

  @Override
  public synchronized void afterPropertiesSet() {
    if (timer == null) {
      String name = getClass().getName();
      timer = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
      });
      scheduleNext();
      LOG.info("{} started; first run in {} ms", name, getLogPeriodMs());
    }
  }

  private void scheduleNext() {
    timer.schedule(this::runOnce, Math.max(1L, getLogPeriodMs()), TimeUnit.MILLISECONDS);
  }

  private void runOnce() {
    try {
      if (isLoggingEnabled()) {
        getLoggingRunnable().run();
      } else {
        LOG.debug("{}: logging is disabled, nothing logged", getClass().getName());
      }
    } catch (RuntimeException e) {
      LOG.error("{} failed", getClass().getName(), e);
    } finally {
      synchronized (this) {
        if (timer != null && !timer.isShutdown()) {
          scheduleNext();
        }
      }
    }
  }

  @Override
  public synchronized void destroy() {
    if (timer != null) {
      timer.shutdownNow();
      timer = null;
    }
  }
}
