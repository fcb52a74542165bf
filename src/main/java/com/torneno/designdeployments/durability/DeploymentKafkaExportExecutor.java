/*
 * Runs export messages on a bounded thread pool instead of the Kafka polling thread. Each message
 * becomes a task that notifies observers under an admin context, and processMessages returns as
 * soon as the tasks are submitted. When the pool is full, submission is rejected and the count so
 * far is returned. The polling thread then pauses five seconds before returning, which slows
 * consumption while exports are still running.
 */
package com.torneno.designdeployments.durability;

import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.monitoring.prometheus.MonitoredThreadPoolExecutor;
import com.torneno.object.AppianThreadFactory;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentKafkaExportExecutor extends DeploymentKafkaExecutor  {
    private static final Logger LOG = LoggerFactory.getLogger(DeploymentKafkaExportExecutor.class);
    /**
     * Idle threads above the core size are dropped after 300 * 1000 = 300,000 ms, that is five
     * minutes.
     */
    private static final int THREAD_KEEP_ALIVE = 300 * 1000;
    static final int MAX_THREAD_POOL_SIZE = 5;

    private final ExecutorService exportThreadPool;

    public DeploymentKafkaExportExecutor(final DeploymentMessageAgent deploymentMessageAgent,
                                         final DeploymentMessageSender.MessageType messageType) {
        super(deploymentMessageAgent, messageType);
        this.exportThreadPool = createThreadPool(messageType);
    }

    private static ExecutorService createThreadPool(final DeploymentMessageSender.MessageType messageType) {
        // Manual export starts with two core threads, other export flows with one
        final boolean isAsyncManualExport = messageType == DeploymentMessageSender.MessageType.DEPLOYMENT_EXPORT_FROM_MANUAL_TOPIC_V1;
        final int initialSize = isAsyncManualExport ? 2 : 1;
        // A SynchronousQueue holds no tasks, so each submit either hands work to an idle thread or
        // starts a new one, up to five. With five threads busy, AbortPolicy makes submit throw
        // RejectedExecutionException, which processMessages catches. Thread and pool names differ
        // between the manual and external flows.
        return new MonitoredThreadPoolExecutor(
                initialSize,
                MAX_THREAD_POOL_SIZE,
                THREAD_KEEP_ALIVE,
                TimeUnit.MILLISECONDS,
                new SynchronousQueue<>(),
                new AppianThreadFactory(
                        isAsyncManualExport ? "AsyncManualExport" : "ExternalExport",
                        ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class)
                ),
                new ThreadPoolExecutor.AbortPolicy(),
                 isAsyncManualExport ? "AsyncManualExportThreadPool" : "ExternalExportThreadPool"
        );
    }

    /**
     * The Future returned by submit is dropped. An exception thrown by an observer stays inside
     * that Future and never reaches this method or its caller.
     */
    @SuppressFBWarnings("RV_RETURN_VALUE_IGNORED_BAD_PRACTICE")
    @Override
    public int processMessages(final List<DeploymentMessageToken> messages) {
        // Each message is handed to the thread pool and processed asynchronously; the count of
        // submitted messages is returned and nothing is rolled back when a submission fails.
        int deliveredMessageCount = 0;
        try {
            for (final DeploymentMessageToken message: messages) {
                this.exportThreadPool.submit(
                        () -> processMessageAsAdmin(
                                () -> deploymentMessageAgent.notifyMessageObservers(message, this.messageType))
                );
                // The count goes up only after submit returns, so on rejection it equals the
                // number of tasks actually handed to the pool. For example, with a one-message
                // batch and five busy threads it stays 0.
                deliveredMessageCount++;
            }
        } catch (final Exception e) {
            LOG.warn(
                    "Only {} of {} Kafka messages were submitted to ExecutorService.",
                    deliveredMessageCount,
                    messages.size(),
                     e
            );
            // The pause runs on the calling polling thread, holding it back before the method
            // returns the partial count.
            waitAfterFailedSubmission();
        }
        return deliveredMessageCount;
    }

    /**
     * Waits five seconds after a failed submission of export tasks, unless the thread pool
     * has been shut down or terminated.
     */
    private void waitAfterFailedSubmission() {
        if (!exportThreadPool.isShutdown() && !exportThreadPool.isTerminated()) {
            try {
                Thread.sleep(5 * 1000);
            } catch (final InterruptedException e) {
                LOG.warn("Failed to wait for 5 seconds after the failed submission of export tasks: " + e.getMessage(), e);
                // Restores the interrupt flag that sleep cleared, so code further up can still see
                // the interrupt. The method then returns without finishing the wait.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Returns the same pool instance the tasks are submitted to for the whole life of this
     * executor.
     */
    public ExecutorService getThreadPool() {
        return this.exportThreadPool;
    }
}
