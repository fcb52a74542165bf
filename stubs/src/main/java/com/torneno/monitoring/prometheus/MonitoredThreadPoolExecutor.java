// Host stand-in: the platform's thread pool that counts and logs its tasks.
package com.torneno.monitoring.prometheus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link ThreadPoolExecutor} with a name that counts finished, failed and rejected tasks, logs
 * each failure and rejection, and logs its counts when it terminates.
 */
public class MonitoredThreadPoolExecutor extends ThreadPoolExecutor {
  private static final Logger LOG = LoggerFactory.getLogger(MonitoredThreadPoolExecutor.class);

  private final String name;
  private final AtomicLong completed = new AtomicLong();
  private final AtomicLong failed = new AtomicLong();
  private final AtomicLong rejected = new AtomicLong();

  public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
      BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, String name) {
    this(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, new AbortPolicy(), name);
  }

  public MonitoredThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
      BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler, String name) {
    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    this.name = name;
    setRejectedExecutionHandler((task, executor) -> {
      long count = rejected.incrementAndGet();
      LOG.warn("Thread pool {} rejected a task ({} rejected so far; {} active of at most {})", name, count,
          executor.getActiveCount(), executor.getMaximumPoolSize());
      handler.rejectedExecution(task, executor);
    });
  }

  @Override
  protected void afterExecute(Runnable task, Throwable failure) {
    super.afterExecute(task, failure);
    if (failure != null) {
      failed.incrementAndGet();
      LOG.error("A task of thread pool {} failed", name, failure);
    } else {
      completed.incrementAndGet();
    }
  }

  @Override
  protected void terminated() {
    super.terminated();
    LOG.info("Thread pool {} terminated: {} tasks completed, {} failed, {} rejected", name, completed.get(),
        failed.get(), rejected.get());
  }
}
