/*
 * Wraps one executor as a Kafka queue consumer for that executor's message type. The constructor
 * derives a group name from the topic name and registers the object with the topic manager. After
 * that, the Kafka library hands polled batches to processMessages, which forwards them unchanged
 * to the executor and returns its count. Batches the library gives up on reach
 * onDeadLetteringDataItems, which only logs them.
 */
package com.torneno.designdeployments.durability;

import com.appian.kafka.KafkaConsumerProcessor;
import com.appian.kafka.KafkaTopicManager;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.monitoring.DplKafkaMetricsCollector;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentKafkaConsumer implements KafkaConsumerProcessor<DeploymentMessageToken> {
    private static final Logger LOG = LoggerFactory.getLogger(DeploymentKafkaConsumer.class);

    // Each topic's consumer polls a single record at a time.
    private static final int MAX_NUMBER_OF_POLLED_RECORDS = 1;

    private static final String KAFKA_GROUP_SUFFIX = ".group";

    private final DeploymentKafkaExecutor deploymentKafkaExecutor;
    private final String consumerGroup;

    public DeploymentKafkaConsumer(final DeploymentKafkaExecutor deploymentKafkaExecutor,
                                   final KafkaTopicManager kafkaTopicManager,
                                   final DeploymentMonitoringConfiguration deploymentConfiguration) {
        this.deploymentKafkaExecutor = deploymentKafkaExecutor;

        final DeploymentMessageSender.MessageType messageType = deploymentKafkaExecutor.getMessageType();
        // The group name is the topic name plus ".group", so a topic named "t" gets group
        // "t.group". ExternalLoadKafkaController reads committed offsets under this same name
        // through getGroupName.
        this.consumerGroup = messageType.getTopicName() + KAFKA_GROUP_SUFFIX;

        // The constructor hands this to the manager, so both fields are assigned first, before the
        // object can be used through the manager. The two high-water marks go in as method
        // references, so each call reads the configuration at that moment rather than a value
        // fixed here.
        kafkaTopicManager.registerQueueConsumer(
            messageType.getTopicName(),
            messageType.getTopicName(),
            MAX_NUMBER_OF_POLLED_RECORDS,
            deploymentConfiguration::getDeploymentCountHighWaterMark,
            deploymentConfiguration::getDeploymentCurrentProcessingTimeHighWaterMarkMs,
            DplKafkaMetricsCollector.DPL_KAFKA_METRICS_COLLECTOR,
            this,
            consumerGroup
        );
    }

    public String getGroupName() {
        return consumerGroup;
    }

    @Override
    public int processMessages(final List<DeploymentMessageToken> messages) {
        return deploymentKafkaExecutor.processMessages(messages);
    }

    @Override
    public void onDeadLetteringDataItems(final List<DeploymentMessageToken> messages) {
        // Nothing is retried or stored here. The count is logged once as a warning, and each
        // dropped message is then logged at error level.
        LOG.warn("DeploymentTopic {}: Kafka failed to process messages and is committing {} messages to unblock the queue.",
                deploymentKafkaExecutor.getMessageType().getTopicName(), messages.size()
        );
        messages.forEach(
                message -> LOG.error("DeploymentTopic {}: This topic does not support the recovery of the failed message: {}",
                        deploymentKafkaExecutor.getMessageType().getTopicName(), message
                )
        );
    }

    @Override
    public Class<DeploymentMessageToken> getSupportedMessageType() {
        return DeploymentMessageToken.class;
    }
}
