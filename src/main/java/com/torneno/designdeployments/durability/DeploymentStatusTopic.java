/*
 * Deployment topic for DEPLOYMENT_STATUS_TOPIC_V1 messages; it adds nothing beyond passing that
 * type and its own timeout to AbstractDeploymentTopic.
 */
package com.torneno.designdeployments.durability;

import com.appian.kafka.KafkaConsumerListener;
import com.appian.komodo.topology.AppianTopology;
import com.appian.komodo.util.kafka.TopicManager;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;

public class DeploymentStatusTopic extends AbstractDeploymentTopic {

	// allow up to 10 minutes for a status message to be delivered.
	private static final int DEPLOYMENT_STATUS_TIMEOUT = 600000;

	/**
	 * Package-private, so instances can only be created from within the durability package.
	 */
	DeploymentStatusTopic(
			TopicManager topicManager,
			AppianTopology appianTopology,
			KafkaConsumerListener<DeploymentMessageToken> kafkaConsumerListener,
			DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller,
			DeploymentMessageAgent deploymentMessageAgent) {
		super(
				topicManager,
				appianTopology,
				kafkaConsumerListener,
				DeploymentMessageSender.MessageType.DEPLOYMENT_STATUS_TOPIC_V1,
				deploymentVersionedTransitMarshaller,
				deploymentMessageAgent,
				DEPLOYMENT_STATUS_TIMEOUT);
	}
}
