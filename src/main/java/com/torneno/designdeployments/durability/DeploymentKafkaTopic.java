/*
 * Binds one deployment message type to its Kafka topic name and to a message handler built from
 * the versioned transit marshaller. The Kafka library uses this binding when the topic is
 * registered.
 */
package com.torneno.designdeployments.durability;

import com.appian.kafka.KafkaMessageHandler;
import com.appian.kafka.RegisteredKafkaTopic;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;

public class DeploymentKafkaTopic implements RegisteredKafkaTopic<DeploymentMessageToken> {
    private final DeploymentMessageSender.MessageType messageType;
    private final KafkaMessageHandler<DeploymentMessageToken> messageHandler;

    public DeploymentKafkaTopic(final DeploymentMessageSender.MessageType messageType,
                                final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
        this.messageType = messageType;
        // Each topic instance builds its handler once and returns that same handler on every
        // getMessageHandler call.
        this.messageHandler = new KafkaDeploymentMessageHandler(deploymentVersionedTransitMarshaller);
    }

    public DeploymentMessageSender.MessageType getMessageType() {
        return messageType;
    }

    @Override
    public String getTopicName() {
        // The name is taken from the message type, the same source DeploymentKafkaConsumer uses
        // when it registers. This way the sender and the consumer of one type agree on the topic
        // name.
        return messageType.getTopicName();
    }

    @Override
    public KafkaMessageHandler<DeploymentMessageToken> getMessageHandler() {
        return messageHandler;
    }
}
