/*
 * Stores IN_MEMORY_CACHE task results in a shared cache as Gson JSON strings keyed by task id, and
 * reads them back as DeploymentAsyncTask objects. processDeploymentTask writes entries and
 * getCompletedTask reads them without removing them. removeCompletedTask reads and then removes,
 * so a result can be taken through it only once.
 */
package com.torneno.designdeployments.ix;

import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType.IN_MEMORY_CACHE;

import com.torneno.cache.AppianCacheFactory;
import com.torneno.cache.Cache;
import com.torneno.designdeployments.core.AsyncTaskManager;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType;
import com.torneno.designdeployments.core.observer.AsyncTaskObserver;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AsyncTaskManager that handles caching inspection results. It lets other components get access to the
 * current cached results to process them for the user.
 */
public final class InspectCacheManager implements AsyncTaskManager {
    private static final Logger LOG = LoggerFactory.getLogger(InspectCacheManager.class);

    /**
     * Caches used for writing/reading cached inspect results to/from memory.
     */
    private static final String IX_CACHE_KEY = "appian/cache/jcs-inspectResultCache-config.ccf";
    /**
     * Static, so every instance shares the one cache obtained from this configuration key when the
     * class loads.
     */
    private static Cache inspectResultsCache = AppianCacheFactory.getInstance().getCache(IX_CACHE_KEY);

    /**
     * Supported task types.
     */
    private final Set<TaskType> supportedTaskTypes = Collections.singleton(IN_MEMORY_CACHE);

    /**
     * Tool used to map task into String for caching.
     */
    private final Gson gson = new Gson();

    @Override
    public DeploymentAsyncTask removeCompletedTask(String taskId) {
        // Looks the entry up first so the deserialized task can be returned; a missing id removes
        // nothing and returns null.
        DeploymentAsyncTask task = getCompletedTask(taskId);
        if (task != null) {
            inspectResultsCache.remove(taskId);
        }

        return task;
    }

    @Override
    public DeploymentAsyncTask getCompletedTask(String taskId) {
        // Entries are the JSON strings written by processDeploymentTask; a cache miss yields null.
        String cachedValue = (String) inspectResultsCache.get(taskId);
        if (cachedValue != null) {
            return gson.fromJson(cachedValue, DeploymentAsyncTask.class);
        }
        return null;
    }

    @Override
    public boolean processDeploymentTask(DeploymentAsyncTask taskResult, AsyncTaskObserver.TaskResultConsumer taskResultConsumer) {
        if (!supportedTaskTypes.contains(taskResult.getTaskType())) {
            LOG.warn("InspectCacheManager does not support the DeploymentAsyncTask with the type {}: {}",
                    taskResult.getTaskType(), taskResult);
            return false;
        }
        // Serialized against the declared DeploymentAsyncTask type and stored under the task's own
        // id; other task types were refused above with false.
        String cachedValue = gson.toJson(taskResult, DeploymentAsyncTask.class);
        inspectResultsCache.fastPut(taskResult.getTaskId(), cachedValue);
        return true;
    }

    @Override
    public Set<TaskType> getSupportedTaskTypes() {
        return this.supportedTaskTypes;
    }

    /**
     * Empties the static cache, so the stored results of every instance are dropped.
     */
    public void clear() {
        inspectResultsCache.clear();
    }
}
