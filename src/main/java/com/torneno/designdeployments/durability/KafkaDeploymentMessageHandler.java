/*
 * Converts DeploymentMessageToken values to and from the byte payloads of Kafka messages by
 * handing both directions to a DeploymentVersionedTransitMarshaller. The write path marshals a
 * token into bytes. The read path wraps the received bytes in an in-memory stream, unmarshals them
 * and casts the result back to a token.
 */
package com.torneno.designdeployments.durability;

import com.appian.kafka.KafkaMessageHandler;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;

import java.io.ByteArrayInputStream;

/**
 * Serialize deployment messages which get sent over Kafka.
 */
public class KafkaDeploymentMessageHandler implements KafkaMessageHandler<DeploymentMessageToken> {

  private final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller;

  public KafkaDeploymentMessageHandler(DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    this.deploymentVersionedTransitMarshaller = deploymentVersionedTransitMarshaller;
  }

  /**
   * Serialize the {@link DeploymentMessageToken} message.
   */
  @Override
  public byte[] toKafkaMessageValue(DeploymentMessageToken deploymentToken) {
    // Both directions must name the same TOKEN message type, or bytes written here could not be
    // read back by fromKafkaMessageValue.
    return deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForLocal(
        DeploymentMessageType.TOKEN,
        deploymentToken
    );
  }

  /**
   * Deserialize the {@link DeploymentMessageToken} message.
   */
  @Override
  public DeploymentMessageToken fromKafkaMessageValue(byte[] value) throws Exception {
    try (ByteArrayInputStream inputStream = new ByteArrayInputStream(value)) {
      // The cast expects the marshaller to return a token for the TOKEN type; any other object
      // raises ClassCastException to the caller.
      return (DeploymentMessageToken) deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(
          DeploymentMessageType.TOKEN,
          inputStream
      );
    }
  }

  /**
   * Return the message type.
   *
   * @return DeploymentMessageToken.class
   */
  public Class<?> getSupportedMessageType() {
    return DeploymentMessageToken.class;
  }
}
