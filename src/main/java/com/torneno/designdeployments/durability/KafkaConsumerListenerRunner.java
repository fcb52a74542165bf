/*
 * Runs a Kafka consumer loop for one topic partition. Each polled deployment message goes to a
 * handler thread, and offsets are committed only for messages handled successfully. The listener
 * thread polls, pauses the partition, and submits one DeploymentTask per record to a single-thread
 * executor. It waits on each task in slices and polls with zero timeout in between, so the
 * consumer stays in contact with the broker. Processing stops at the first failed record: the
 * committed offset advances past the successes, and the consumer seeks back so the failed record
 * is delivered again. The caller and the listener thread share the isClosed and isRunning flags;
 * cancel() ends the loop, after which the consumer is closed and both executors are shut down.
 */
package com.torneno.designdeployments.durability;

import com.appian.komodo.topology.AppianTopology;
import com.appian.komodo.util.kafka.SingleTopicPartitionConsumer;
import com.appian.komodo.util.kafka.TopicManager;
import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.designdeployments.monitoring.DplKafkaMetricsCollector;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.google.common.collect.ImmutableSet;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerListenerRunner {

    /**
     * Maximum wait of each main poll and the base for the per-task wait slice: 10 * 1000 / 3 gives
     * 3333 ms.
     */
    static final int POLL_TIMEOUT_MS = 10 * 1000;
    private static final Logger log = LoggerFactory.getLogger(KafkaConsumerListenerRunner.class);
    private static final String FAILED_PROCESS_RECORD_METRIC_KEY = "deploymentMgr.kafkaConsumer.failedRecordProcessing";

    /**
     * Set by cancel() from any thread and read by the listener loop; nothing resets it, so a
     * runner stops for good.
     */
    private final AtomicBoolean isClosed = new AtomicBoolean(false);
    /**
     * True only while KafkaConsumerListener.run is executing; its finally block clears it even
     * when the loop ends through an exception.
     */
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final String listenerName;
    private final KafkaConsumerFactory consumerFactory;
    /**
     * Runs the listener loop when the second constructor is used; the first constructor leaves it
     * idle.
     */
    private final ExecutorService kafkaConsumerListenerExecService = Executors.newSingleThreadExecutor();
    /**
     * Executes DeploymentTask instances one at a time, so the listener thread can keep polling
     * while a deployment runs.
     */
    private final ExecutorService messageHandlerExecService = Executors.newSingleThreadExecutor();
    private final DplKafkaMetricsCollector dplKafkaMetricsCollector = DplKafkaMetricsCollector.DPL_KAFKA_METRICS_COLLECTOR;
    /**
     * Same shared instance as dplKafkaMetricsCollector; used here only for counting consumer
     * recreations.
     */
    private final DplKafkaMetricsCollector metricsCollector = DplKafkaMetricsCollector.DPL_KAFKA_METRICS_COLLECTOR;

    /**
     * Starts nothing by itself; the caller must invoke run(), which executes the loop on the
     * calling thread.
     */
    KafkaConsumerListenerRunner(String listenerId, KafkaConsumerFactory consumerFactory){
        listenerName = this.getClass().getSimpleName() + "[" + listenerId + "]";
        this.consumerFactory = consumerFactory;
    }

    /**
     * Builds a consumer factory for partition 0 of topicName and immediately starts the listener
     * loop on kafkaConsumerListenerExecService, so the runner is live once construction returns.
     */
    KafkaConsumerListenerRunner(
        String listenerId,
        MonitoringConfiguration monitoringConfig,
        String consumerGroup,
        AppianTopology appianTopology,
        TopicManager topicManager,
        DeploymentMessageAgent deploymentMessageSubject,
        String topicName,
        int requestTimeout,
        KafkaMessageHandler<byte[], DeploymentMessageToken> messageHandler,
        DeploymentMessageSender.MessageType messageType){

        // Only partition 0 is consumed; other partitions of the topic are not read by this runner.
        TopicPartition topicPartition = new TopicPartition(topicName, 0);

        consumerFactory = new KafkaConsumerFactory(
            consumerGroup,
            requestTimeout,
            appianTopology,
            topicPartition,
            topicManager,
            POLL_TIMEOUT_MS);

        // Assigned before the listener is submitted, so the new thread already has the name it
        // logs.
        listenerName = this.getClass().getSimpleName() + "[" + listenerId + "]";
        kafkaConsumerListenerExecService.execute(new KafkaConsumerListener(deploymentMessageSubject, monitoringConfig, topicName, messageHandler, messageType));
    }

    /**
     * Blocks the caller until cancel() ends the loop, or until an exception from
     * reconnectConsumers escapes it.
     */
    void run(
        DeploymentMessageAgent deploymentMessageSubject,
        MonitoringConfiguration monitoringConfig,
        String topicName,
        KafkaMessageHandler<byte[], DeploymentMessageToken> messageHandler,
        DeploymentMessageSender.MessageType messageType){

        new KafkaConsumerListener(deploymentMessageSubject, monitoringConfig, topicName, messageHandler, messageType).run();
    }

    /**
     * Only raises the flag. The loop notices it after the current poll returns, which can take up
     * to POLL_TIMEOUT_MS, or after the wait on the current record ends.
     */
    void cancel(){
        isClosed.set(true);
    }

    boolean isRunning(){
        return isRunning.get();
    }

    int getPollTimeout(){
        return POLL_TIMEOUT_MS;
    }

    /**
     * Holds the consumer and its wrapper, which reconnectConsumers replaces together; in the shown
     * code only the thread running this listener touches them.
     */
    final class KafkaConsumerListener implements Runnable {

        private final String topicName;
        private final KafkaMessageHandler<byte[], DeploymentMessageToken> messageHandler;
        private final DeploymentMessageAgent deploymentMessageSubject;
        private final DeploymentMessageSender.MessageType messageType;
        private final MonitoringConfiguration monitoringConfig;

        private SingleTopicPartitionConsumer singleTopicPartitionConsumer;
        private Consumer<Void, byte[]> consumer;

        private KafkaConsumerListener(
            DeploymentMessageAgent deploymentMessageSubject,
            MonitoringConfiguration monitoringConfig,
            String topicName,
            KafkaMessageHandler<byte[], DeploymentMessageToken> messageHandler,
            DeploymentMessageSender.MessageType messageType) {

            this.deploymentMessageSubject = deploymentMessageSubject;
            this.topicName = topicName;
            this.messageHandler = messageHandler;
            this.messageType = messageType;
            this.monitoringConfig = monitoringConfig;
        }

        public void run() {
            isRunning.set(true);

            // Wait for a deployment task in shorter slices so the consumer can be polled (heartbeat) in between
            final long deploymentTaskPollTimeout = getPollTimeout() / 3;

            // The wait slice computed above is a third of the poll timeout, leaving two more
            // chances to poll within one poll interval.
            log.info("Starting  {} ...", listenerName);

            try {
                // The first call creates the consumer; an exception here is outside the inner
                // handler and ends the loop at once.
                reconnectConsumers();
                while (!isClosed.get()) {
                    try {
                        // Blocks up to POLL_TIMEOUT_MS; while the partition is resumed, this is
                        // where new records are fetched.
                        List<ConsumerRecord<Void, byte[]>> records = singleTopicPartitionConsumer.poll(getPollTimeout());
                        final ImmutableSet<TopicPartition> partitionSet = ImmutableSet.of(singleTopicPartitionConsumer.getTopicPartition());

                        // Rechecked after the blocking poll, so records fetched after cancel() are
                        // neither handed to the handler nor committed.
                        if (!isClosed.get() && !records.isEmpty()) {
                            processRecords(deploymentTaskPollTimeout, records, partitionSet);
                        }
                    } catch (Exception ex) {
                        // Any exception from polling or from processRecords lands here. While
                        // still open, the consumer is rebuilt and polling continues; after
                        // cancel() the error is only logged at info level.
                        final String msg = String.format(listenerName + " has failed with the error: %s", ex.getMessage());
                        if (!isClosed.get()) {
                            log.error(msg, ex);
                            reconnectConsumers();
                        } else {
                            log.info(msg);
                        }
                    }
                }
            } finally {
                // Stays null if the first createKafkaConsumer call failed.
                if (consumer != null) {
                    consumer.close();
                }
                isRunning.set(false);
                log.info("{} has stopped", listenerName);
                // With both executors shut down, a finished runner accepts no further deployment
                // tasks or listener runs.
                messageHandlerExecService.shutdown();
                kafkaConsumerListenerExecService.shutdown();
            }
        }

        private void reconnectConsumers(){
            // Counted on every call, including the initial connection made by run().
            metricsCollector.incrementConsumerRecreation(topicName);
            if(singleTopicPartitionConsumer != null){
                log.info("Closing existing consumer to reconnect {}", listenerName);
                singleTopicPartitionConsumer.close();
                try {
                    // Short pause after closing before a new consumer is created
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // The interrupt is swallowed and the flag left cleared, so interruption does
                    // not stop the loop; only cancel() does.
                    Thread.interrupted();
                }
            }

            // The raw consumer is created first because the wrapper is built around it; both
            // fields are reassigned in the same call.
            consumer = consumerFactory.createKafkaConsumer();
            log.info("created kafka consumer for {}", listenerName);

            singleTopicPartitionConsumer = consumerFactory.createSingleTopicPartitionConsumer(consumer);

            log.info("created SingleTopicPartitionConsumer for {}", listenerName);
        }

        /*
        *  Processes the polled records while the partition is paused. Afterwards the partition is resumed,
        *  the offset after the successfully processed records is committed and the consumer seeks back to
        *  the first record that was not processed.
        *
        *  An IllegalStateException means the consumer may be in an inconsistent state (e.g. the partition
        *  was re-assigned), so the consumer is recreated instead of resuming and committing.
        */
        private void processRecords(
            final long deploymentTaskPollTimeout,
            List<ConsumerRecord<Void, byte[]>> records,
            ImmutableSet<TopicPartition> partitionSet) throws Exception
        {
            // Set when the consumer was rebuilt. The resume, commit and seek below are then
            // skipped, because they would target the discarded consumer.
            boolean isReconnected = false;
            // Measures the backlog before the partition is paused.
            recordNumQueued(singleTopicPartitionConsumer, partitionSet, topicName);

            // Later offsets are this value plus a count, which assumes the polled records start at
            // the committed offset and are consecutive.
            final long initialOffset = singleTopicPartitionConsumer.committedOffset();
            int numRecordsProcessed = 0;
            try {
                // FIXME: is this really the easiest way to prevent the poll method from fetching more records?
                consumer.pause(partitionSet);

                // Records run strictly in order, one at a time. The loop stops at the first record
                // whose task reports false, leaving the rest of the batch for redelivery.
                for (ConsumerRecord<Void, byte[]> record : records) {
                    Stopwatch stopwatch = new Stopwatch();
                    // Each task gets only the record of the current iteration.
                    Future<Boolean> future = messageHandlerExecService.submit(new DeploymentTask(Collections.singletonList(record), listenerName));

                    // Blocks until the task finishes or cancel() is called, sending heartbeats in
                    // between.
                    final Boolean doCommit = getDoCommitValue(deploymentTaskPollTimeout, future, record, stopwatch);
                    // Latency covers the whole wait, including every heartbeat poll.
                    dplKafkaMetricsCollector.recordDeploymentLatency(stopwatch, topicName);
                    if(doCommit) {
                        numRecordsProcessed++;
                    }else {
                        break;
                    }
                }
            }
            catch (IllegalStateException ex) {
                isReconnected = true;
                log.warn("Appears that the Kafka partition has been re-assigned before pause for: " + listenerName, ex);
                reconnectConsumers();
            }
            finally {
                try {
                    if (!isReconnected) {
                        // Resumed before committing, so the next main poll can fetch again.
                        consumer.resume(partitionSet);

                        if (numRecordsProcessed > 0) {
                            // Example: committed offset 40 and a batch of 5 whose third record
                            // fails give numRecordsProcessed 2. Offset 42 is committed, and
                            // seek(42) makes the next poll return the failed record again.
                            final long nextOffset = initialOffset + numRecordsProcessed;
                            singleTopicPartitionConsumer.commitOffset(nextOffset);

                            if (numRecordsProcessed < records.size()) {
                                singleTopicPartitionConsumer.seek(nextOffset);
                                ProductMetricsAggregatedDataCollector.recordData(FAILED_PROCESS_RECORD_METRIC_KEY);
                            }
                        } else {
                            // Nothing succeeded, so nothing is committed and the consumer rewinds
                            // to the first record of the batch for a retry on the next poll.
                            singleTopicPartitionConsumer.seek(initialOffset);
                            ProductMetricsAggregatedDataCollector.recordData(FAILED_PROCESS_RECORD_METRIC_KEY);
                        }
                    }
                }
                catch(Exception ex) {
                    // A failure while resuming, committing or seeking is not rethrown; the
                    // consumer is rebuilt instead.
                    log.warn("Exception when Kafka consumer resuming or committing offset for: " + listenerName, ex);
                    reconnectConsumers();
                }
            }
        }

        /**
         * Waits for one DeploymentTask in slices of deploymentTaskPollTimeout. Returns the task's
         * own result, false when the task was cancelled or failed or the wait was interrupted, and
         * null if cancel() was called before any result arrived.
         */
        private Boolean getDoCommitValue(
            final long deploymentTaskPollTimeout,
            Future<Boolean> future,
            ConsumerRecord<Void, byte[]> record,
            Stopwatch stopwatch) throws Exception
        {
            Boolean doCommit = null;
            do {

                // Decoded again on every slice only to name the deployment in error logs. A
                // decoding exception propagates out of processRecords after its finally block
                // runs.
                DeploymentMessageToken deploymentData = messageHandler.fromKafkaMessageValue(record.value());
                try {
                    doCommit = future.get(deploymentTaskPollTimeout, TimeUnit.MILLISECONDS);
                } catch (TimeoutException ex) {
                    log.debug("About to send heartbeat to kafka broker - waiting for utility thread to complete deployment task...");
                    // Because the partition is paused, a zero-timeout poll returns no records and
                    // only keeps the consumer's session with the broker alive while the deployment
                    // runs.
                    singleTopicPartitionConsumer.poll(0);
                } catch (CancellationException ex) {
                    log.error(topicName + "' has been canceled for " + deploymentData + " with the error: " + ex.getMessage(), ex);
                    doCommit = false;
                } catch (ExecutionException | InterruptedException ex) {
                    log.error(topicName + "' has failed to execute " + deploymentData + " with the error: " + ex.getMessage(), ex);
                    doCommit = false;
                }
                // Recorded after every slice, so the warning repeats for as long as a deployment
                // stays above the threshold.
                recordCurrentItemProcessingTime(stopwatch, topicName);
            } while (doCommit == null && !isClosed.get());
            return doCommit;
        }


        private void recordNumQueued(SingleTopicPartitionConsumer singleTopicPartitionConsumer, ImmutableSet<TopicPartition> partitionSet, String topicName) {
            // Example: position 100 and end offset 130 give 30 queued messages.
            final long currentOffset = consumer.position(partitionSet.iterator().next());
            final long lastMessageOffset = consumer.endOffsets(partitionSet).get(singleTopicPartitionConsumer.getTopicPartition());

            final long numMessagesQueued = lastMessageOffset - currentOffset;
            dplKafkaMetricsCollector.recordNumberOfDeploymentsMetric(numMessagesQueued, topicName);

            // Only logs a warning; processing goes on whatever the backlog.
            if(numMessagesQueued > monitoringConfig.getDeploymentCountHighWaterMark()) {
                log.warn("Potentially backed up deployment. The Number of messages in the queue is: {} For DeploymentTopic {}", numMessagesQueued, topicName);
            }
        }

        private void recordCurrentItemProcessingTime(Stopwatch stopwatch, String topicName) {
            final float currentProcessingTime = dplKafkaMetricsCollector.recordCurrentTimeSpentProcessing(stopwatch, topicName);
            // Only logs; the running task is never stopped or cancelled here.
            if(currentProcessingTime > monitoringConfig.getDeploymentCurrentProcessingTimeHighWaterMarkMs()) {
                log.warn("Potentially long deployment. Current time spent processing this record is {} seconds For DeploymentTopic {}", currentProcessingTime, topicName);
            }
        }

        /**
         * Runs on messageHandlerExecService. It reads the enclosing listener's handler, agent and
         * message type, and returns whether the record may be committed.
         */
        private final class DeploymentTask implements Callable<Boolean> {

            private final List<ConsumerRecord<Void, byte[]>> records;
            private final String listenerName;

            private DeploymentTask(List<ConsumerRecord<Void, byte[]>> records, String listenerName){
                this.records = records;
                this.listenerName = listenerName;
            }

            @Override
            public Boolean call() {
                // Starts true, so an exception from processMessage itself, caught by the inner
                // handler, still lets the record be committed.
                boolean doCommit = true;
                // only the first record of the list is handled
                for (ConsumerRecord<Void, byte[]> record : records) {
                    DeploymentMessageToken deploymentData = null;
                    try {
                        // A decoding failure leaves deploymentData null, and the outer handler
                        // then picks the parse-failure message.
                        deploymentData = messageHandler.fromKafkaMessageValue(record.value());
                        log.debug("{} received {} from the partition [{}] with the offset = {}",
                            listenerName, deploymentData, record.partition(), record.offset());

                        try {
                            if (!processMessage(deploymentMessageSubject, deploymentData, messageType)) {
                                doCommit = false;
                                log.warn("{}' ignored {}", topicName, deploymentData);
                            } else {
                                doCommit = true;
                                log.info("{}' processed {}", topicName, deploymentData);
                            }
                        } catch (Exception ex) {
                            log.error(topicName + "' has failed to process " + deploymentData + " with the error: " + ex.getMessage(), ex);
                            // TODO: leave doCommit as true, or set it to false? Up to processMessage to handle its own errors anyway.
                        }
                    } catch (Exception ex) {
                        String msg;
                        if (deploymentData == null) {
                            msg = String.format("The listener for Kafka Consumer [%s] has failed to parse message: [%s]%nError: %s",
                                listenerName, record.value(), ex.getMessage());
                        } else {
                            msg = String.format("The listener for Kafka Consumer [%s] has failed to process [%s] because of the error: %s",
                                listenerName, deploymentData.toString(), ex.getMessage());
                        }
                        log.error(msg, ex);
                        doCommit = false;
                    }
                    break;
                }
                // With an empty list the loop body never runs and the task returns true.
                return doCommit;
            }

            private boolean processMessage(DeploymentMessageAgent subject, DeploymentMessageToken deploymentToken, DeploymentMessageSender.MessageType messageType){
                // Observers are notified under an admin security context; their boolean result
                // decides whether the record is committed.
                return SpringSecurityContextHelper.runAsAdmin(() -> subject.notifyMessageObservers(deploymentToken, messageType));
            }
        }
    }

}
