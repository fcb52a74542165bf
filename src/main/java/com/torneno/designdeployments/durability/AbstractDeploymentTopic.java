/*
 * Binds one deployment message type to a Kafka topic, sending tokens onto it and consuming them
 * back. Subclasses fix only the MessageType and a request timeout, and the topic and consumer
 * group names are derived from that type. Consumed batches reach processMessages, which runs as
 * admin and forwards each token to the DeploymentMessageAgent's observers along with this topic's
 * type.
 */
package com.torneno.designdeployments.durability;

import com.appian.kafka.KafkaConsumerListener;
import com.appian.kafka.KafkaTopic;
import com.appian.komodo.topology.AppianTopology;
import com.appian.komodo.util.kafka.TopicManager;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractDeploymentTopic extends KafkaTopic<DeploymentMessageToken>
		implements DeploymentMessageSender {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractDeploymentTopic.class);

	/**
	 * Passed to the KafkaTopic constructor as its last argument, so every deployment topic shares
	 * this value.
	 */
	private static final int MAX_NUMBER_OF_POLLED_RECORDS = 1;
	private static final String KAFKA_GROUP_SUFFIX = ".group";
	private final MessageType messageType;
	private final int requestTimeout;
	private final DeploymentMessageAgent deploymentMessageAgent;

	protected AbstractDeploymentTopic(
			TopicManager topicManager,
			AppianTopology appianTopology,
			KafkaConsumerListener<DeploymentMessageToken> kafkaConsumerListener,
			MessageType messageType,
			DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller,
			DeploymentMessageAgent deploymentMessageAgent,
			int defaultRequestTimeout) {
		// The group name is the topic name plus KAFKA_GROUP_SUFFIX, so a topic named T is consumed
		// by group T.group and each message type gets its own group.
		super(
				topicManager,
				appianTopology,
				messageType.getTopicName(),
				messageType.getTopicName() + KAFKA_GROUP_SUFFIX,
				kafkaConsumerListener,
				new KafkaDeploymentMessageHandler(deploymentVersionedTransitMarshaller),
				MAX_NUMBER_OF_POLLED_RECORDS);
		this.messageType = messageType;
		this.deploymentMessageAgent = deploymentMessageAgent;
		this.requestTimeout = defaultRequestTimeout;
	}

	protected int getRequestTimeoutMillis() {
		return requestTimeout;
	}

	public int processMessages(List<DeploymentMessageToken> messages) {
		// Returns the batch size after every token has been passed to the observers; an empty list
		// notifies nobody and returns 0.
		return processMessagesAsAdmin(
				() -> {
					messages.forEach(msg -> deploymentMessageAgent.notifyMessageObservers(msg, messageType));
					return messages.size();
				});
	}

	<T> T processMessagesAsAdmin(Callable<T> kafkaTask) {
		return (T) SpringSecurityContextHelper.runAsAdmin(kafkaTask);
	}

	public void onDeadLetteringDataItems(List<DeploymentMessageToken> data) {
		LOG.warn(
				"DeploymentTopic {}: Kafka failed to process messages and is committing {} messages to unblock the queue.",
				messageType.getTopicName(),
				data.size());
		// Each dropped token is logged at error level on its own line; nothing here retries or
		// stores it.
		data.forEach(msg -> LOG.error(
				"DeploymentTopic {}: This topic does not support the recovery of the failed message: {}",
				messageType.getTopicName(),
				msg));
	}

	@Override
	public MessageType getMessageType() {
		return messageType;
	}

	@Override
	public void sendDeploymentMessage(DeploymentMessageToken deploymentToken) throws Exception {
		this.sendMessage(deploymentToken);
	}
}
