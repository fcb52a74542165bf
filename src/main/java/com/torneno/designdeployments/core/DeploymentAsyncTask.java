package com.torneno.designdeployments.core;

import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.persistence.Deployment;

import java.util.Collections;
import java.util.List;

/**
 * An asynchronous task of a deployment. A {@code DeploymentAsyncTask} is immutable once built.
 */
public final class DeploymentAsyncTask {

    /**
     * The possible statuses of a {@code DeploymentAsyncTask}.
     */
    public static enum TaskStatus {
        /**
         * The default status for a newly built task.
         */
        REQUESTED,
        IN_PROGRESS,
        COMPLETED,
        FAILED
    }

    public static enum TaskType {
        IN_MEMORY_CACHE,
        DOCUMENT_CACHE,
        DELETE_TASK,
        EXTERNAL_INSPECT,
        DELETE_DOCUMENTS,
        QUERY_DOCUMENT_CACHE,
        EXTERNAL_DEPLOYMENT,
        SYNC_INSPECT,
        EXTERNAL_EXPORT,
        APPLICATION_PACKAGES
    }

    private final TaskType taskType;
    private final String taskId;
    private final long issuedTime;
    private final String jsonResults;
    /**
     * arguments and deployment are transient, so Java serialization drops them. A deserialized
     * task has null for both.
     */
    private final transient List<Value> arguments;
    private final TaskStatus taskStatus;
    private final transient Deployment deployment;

    private DeploymentAsyncTask(
        TaskType taskType,
        String taskId,
        long issuedTime,
        String jsonResults,
        List<Value> arguments,
        TaskStatus taskStatus,
        Deployment deployment)
    {
        this.taskType = taskType;
        this.taskId = taskId;
        this.issuedTime = issuedTime;
        this.jsonResults = jsonResults;
        this.arguments = arguments;
        this.taskStatus = taskStatus;
        this.deployment = deployment;
    }

    /**
     * @return The task's current status.
     */
    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    /**
     * @return The task's type
     */
    public TaskType getTaskType() {
        return taskType;
    }

    /**
     * @return The task's ID.
     */
    public String getTaskId() {
        return taskId;
    }

    /**
     * @return The time at which this asynchronous task was issued.
     */
    public long getIssuedTime() { return issuedTime; }

    /**
     * @return The task's results in JSON format.
     */
    public String getJsonResults() {
        return jsonResults;
    }

    /**
     * @return The list of arguments of the task, as {@link Value}s.
     */
    public List<Value> getArguments() {
        return arguments;
    }

    /**
     * @return The {@code Deployment} associated with this task, or {@code null} if it has no associated
     * deployment.
     */
    public Deployment getDeployment() {
        return deployment;
    }

    /**
     * A standard builder for {@code DeploymentAsyncTask}s. The task status defaults to
     * {@link TaskStatus#REQUESTED}.
     */
    public static class DeploymentAsyncTaskBuilder {

        private String taskId;
        private String results;
        private long time;
        private TaskType taskType;
        private List<Value> arguments;
        private TaskStatus taskStatus = TaskStatus.REQUESTED;
        private Deployment deployment;

        public DeploymentAsyncTaskBuilder withTaskId(String taskId) {
            this.taskId = taskId;
            return this;
        }

        public DeploymentAsyncTaskBuilder withResults(String results) {
            this.results = results;
            return this;
        }

        public DeploymentAsyncTaskBuilder withIssuedTime(long time) {
            this.time = time;
            return this;
        }

        public DeploymentAsyncTaskBuilder withTaskType(TaskType taskType) {
            this.taskType = taskType;
            return this;
        }

        public DeploymentAsyncTaskBuilder withArguments(List<Value> arguments) {
            // Wraps the caller's list in a read-only view rather than copying it, so later changes
            // to that list still show through. A null argument throws NullPointerException.
            this.arguments = Collections.unmodifiableList(arguments);
            return this;
        }

        public DeploymentAsyncTaskBuilder withTaskStatus(TaskStatus taskStatus) {
            this.taskStatus = taskStatus;
            return this;
        }
        
        public DeploymentAsyncTaskBuilder withDeployment(Deployment deployment) {
            this.deployment = deployment;
            return this;
        }

        public DeploymentAsyncTask build() {
            return new DeploymentAsyncTask(taskType, taskId, time, results, arguments, taskStatus, deployment);
        }
    }
}
