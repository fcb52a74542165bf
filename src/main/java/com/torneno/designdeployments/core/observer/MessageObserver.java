package com.torneno.designdeployments.core.observer;

import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;

import java.util.Set;

/** Allows implementers to be notified upon receipt of messages of interest. Note that this notifies *AFTER* receipt of a message. */
public interface MessageObserver {

  /**
   * The return value decides the overall result: SKIPPED leaves it unchanged, and ERROR forces it
   * to false.
   */
  UpdateStatus processDeploymentMessage(DeploymentMessageToken message, DeploymentMessageSender.MessageType messageType);

  Set<DeploymentMessageSender.MessageType> getSupportedMessageTypes();

  DeliveryPriority getDeliveryPriority();

  /**
   * Lower numbers are delivered first, because the agent sorts by ascending priority.
   */
  enum DeliveryPriority {
    HIGH(1),
    MEDIUM(2),
    LOW(3);

    private final int priority;

    DeliveryPriority(int priority) {
      this.priority = priority;
    }

    public int getPriority() {
      return priority;
    }
  }

  /**
   * Observers return the UpdateStatus once the message has been processed.
   * The {@code DeploymentMessageAgent} notifies observers sequentially, in order of their delivery priority.
   * If an {@code ERROR} is encountered messages will be forwarded to remaining observers, but overall message status will be false.
   */
  enum UpdateStatus {
    /** When a message is not something the observer manages. */
    SKIPPED,
    /** When a message has been handled successfully. */
    SUCCESS,
    /** When a message has not been handled successfully; the overall message status will be false. */
    ERROR
  }
}
