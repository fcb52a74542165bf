/*
 * Deployment topic for EXTERNAL_DEPLOYMENT_TOPIC_V1 messages; it adds nothing beyond passing that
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

public class DeploymentExternalTopic extends AbstractDeploymentTopic {

	// allow up to 30 minutes for an external deployment.
	private static final int EXTERNAL_DEPLOYMENT_TIMEOUT = 1800000;

	/**
	 * Package-private, so instances can only be created from within the durability package.
	 */
	DeploymentExternalTopic(
			TopicManager topicManager,
			AppianTopology appianTopology,
			KafkaConsumerListener<DeploymentMessageToken> kafkaConsumerListener,
			DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller,
			DeploymentMessageAgent deploymentMessageAgent) {
		super(
				topicManager,
				appianTopology,
				kafkaConsumerListener,
				DeploymentMessageSender.MessageType.EXTERNAL_DEPLOYMENT_TOPIC_V1,
				deploymentVersionedTransitMarshaller,
				deploymentMessageAgent,
				EXTERNAL_DEPLOYMENT_TIMEOUT);
	}
}
