package com.torneno.designdeployments.core.observer;

import com.torneno.designdeployments.core.DeploymentAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Routes each async task to at most one observer per task type; registering a second observer for
 * a type replaces the first.
 */
public class AsyncTaskAgent {
  private static final Logger LOG = LoggerFactory.getLogger(AsyncTaskAgent.class);
  /** each async task type gets its own dedicated AsyncTaskObserver. */
  private final Map<DeploymentAsyncTask.TaskType, AsyncTaskObserver> taskObserversPerTypeMap = new ConcurrentHashMap<>();

  /** After an AsyncTaskObserver is added to the AsyncTaskAgent, it is registered to receive all kinds of task types supported by the AsyncTaskObserver. */
  public synchronized List<AsyncTaskObserver> registerTaskObserver(AsyncTaskObserver observer) {
    LOG.debug("[AsyncTaskAgent] Registering AsyncTaskObserver: {}", observer);
    List<AsyncTaskObserver> oldObservers = new ArrayList<>();

    // register the new task type observer for all types this observer handles.
    for (DeploymentAsyncTask.TaskType taskType : observer.getSupportedTaskTypes()) {
      // Last registration wins for a type, and the displaced observer is returned so the caller
      // can see what was replaced.
      AsyncTaskObserver oldObserver = taskObserversPerTypeMap.put(taskType, observer);
      if (oldObserver != null) oldObservers.add(oldObserver);
    }
    return oldObservers;
  }

  /**
   * Removes the observer only from types it still owns, so a replaced observer cannot unregister
   * its successor. Returns the number of types removed, 0 if none.
   */
  public synchronized int unregisterTaskObserver(AsyncTaskObserver observer) {
    LOG.debug("[AsyncTaskAgent] Unregistering AsyncTaskObserver: {}", observer);
    // An AtomicInteger is used only because the lambda cannot assign a local counter.
    AtomicInteger removalCounter = new AtomicInteger(0);

    observer.getSupportedTaskTypes().forEach(taskType -> {
      AsyncTaskObserver registeredObserver = taskObserversPerTypeMap.get(taskType);
      if (observer.equals(registeredObserver)) {
        taskObserversPerTypeMap.remove(taskType);
        removalCounter.incrementAndGet();
      }
    });

    return removalCounter.get();
  }

  public boolean notifyTaskObservers(DeploymentAsyncTask asyncTask) {
    return notifyTaskObservers(asyncTask, null);
  }

  /**
   * Returns false when no observer handles the task's type, without throwing. The result consumer
   * may be null and is passed through unchanged.
   */
  public boolean notifyTaskObservers(DeploymentAsyncTask asyncTask, AsyncTaskObserver.TaskResultConsumer taskResultConsumer) {
    LOG.debug("[AsyncTaskAgent] Received request: {}", asyncTask);
    AsyncTaskObserver observer = taskObserversPerTypeMap.get(asyncTask.getTaskType());

    if (observer != null) {
      // process the async task for a dedicated observer.
      return observer.processDeploymentTask(asyncTask, taskResultConsumer);
    } else {
      //not a fatal error - the task is reported as not processed.
      LOG.warn("[AsyncTaskAgent] No AsyncTaskObserver is registered for servicing {} tasks.", asyncTask.getTaskType());
    }
    return false;
  }
}
