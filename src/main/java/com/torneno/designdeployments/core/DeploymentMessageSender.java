package com.torneno.designdeployments.core;

import com.appian.kafka.KafkaTopicManager;
import com.torneno.designdeployments.durability.DeploymentKafkaTopic;

/**
 * Sends deployment message tokens to the Kafka topic of one message type, serialised by that
 * topic's handler (the versioned transit marshaller).
 */
public class DeploymentMessageSender {

  /** The kinds of deployment messages; each has its own topic (its consumer group is {@code <topic>.group}). */
  public enum MessageType {
    DEPLOYMENT_IMPORT_TOPIC_V1("DEPLOYMENT_IMPORT_TOPIC_V1"),
    DEPLOYMENT_STATUS_TOPIC_V1("DEPLOYMENT_STATUS_TOPIC_V1"),
    DEPLOYMENT_INSPECT_TOPIC_V1("DEPLOYMENT_INSPECT_TOPIC_V1"),
    DEPLOYMENT_EXPORT_FROM_MANUAL_TOPIC_V1("DEPLOYMENT_EXPORT_FROM_MANUAL_TOPIC_V1"),
    DEPLOYMENT_EXPORT_FROM_EXTERNAL_API_TOPIC_V1("DEPLOYMENT_EXPORT_FROM_EXTERNAL_API_TOPIC_V1"),
    EXTERNAL_DEPLOYMENT_TOPIC_V1("EXTERNAL_DEPLOYMENT_TOPIC_V1");

    private final String topicName;

    MessageType(String topicName) {
      this.topicName = topicName;
    }

    public String getTopicName() {
      return topicName;
    }
  }

  private final DeploymentKafkaTopic topic;
  private final KafkaTopicManager kafkaTopicManager;

  public DeploymentMessageSender(DeploymentKafkaTopic topic, KafkaTopicManager kafkaTopicManager) {
    this.topic = topic;
    this.kafkaTopicManager = kafkaTopicManager;
    // The manager serialises with the handler registered for the topic's name.
    kafkaTopicManager.registerTopic(topic);
  }

  public MessageType getMessageType() {
    return topic.getMessageType();
  }

  /** Produces the token to the topic; returns once the broker has it. */
  public void sendDeploymentMessage(DeploymentMessageToken token) throws Exception {
    kafkaTopicManager.sendMessage(token, topic.getTopicName());
  }

  @Override
  public String toString() {
    return "DeploymentMessageSender[" + topic.getTopicName() + "]";
  }
}
