/*
 * Routes deployment messages to observers and keeps a registry of message senders. Each message
 * type has its own observer list, created up front and kept sorted by delivery priority.
 * notifyMessageObservers walks the list for the message's type and folds the observers' statuses
 * into one boolean. Senders are held in a separate list, limited to one per type.
 */
package com.torneno.designdeployments.core.observer;

import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentMessageAgent {
  private static final Logger LOG = LoggerFactory.getLogger(DeploymentMessageAgent.class);

  private final Map<DeploymentMessageSender.MessageType, List<MessageObserver>> messageObserversPerTypeMap;
  /**
   * Sorts by the numeric priority in ascending order, so HIGH (1) comes before LOW (3); List.sort
   * is stable, so observers of equal priority keep their registration order.
   */
  private final Comparator<MessageObserver> messageObserverComparator = Comparator.comparingInt(o1 -> o1.getDeliveryPriority().getPriority());
  private final List<DeploymentMessageSender> messageSenders = new CopyOnWriteArrayList<>();

  public  DeploymentMessageAgent() {
    // initialize the map of observers per message type only once
    HashMap<DeploymentMessageSender.MessageType, CopyOnWriteArrayList<MessageObserver>> messageTypeMap = new HashMap<>();
    for (DeploymentMessageSender.MessageType messageType : DeploymentMessageSender.MessageType.values()) {
      messageTypeMap.put(messageType, new CopyOnWriteArrayList<>());
    }
    // The key set is fixed to every MessageType, so get never returns null for a non-null type;
    // only the lists inside stay mutable.
    messageObserversPerTypeMap = Collections.unmodifiableMap(messageTypeMap);
  }

  /** After a MessageObserver is added to the DeploymentMessageAgent, it is registered to receive all kinds of messages supported by the observer. */
  public void addMessageObserver(MessageObserver observer) {
    LOG.debug("[DeploymentMessageAgent] Adding MessageObserver: {}", observer);
    // An observer is added once for each type it supports, and that list is re-sorted after each
    // add.
    for (DeploymentMessageSender.MessageType messageType: observer.getSupportedMessageTypes()) {
      List<MessageObserver> messageObserversPerTypeList = messageObserversPerTypeMap.get(messageType);
      messageObserversPerTypeList.add(observer);
      messageObserversPerTypeList.sort(messageObserverComparator);
    }
  }

  public void removeMessageObserver(MessageObserver observer) {
    LOG.debug("[DeploymentMessageAgent] Removing MessageObserver: {}", observer);
    for (DeploymentMessageSender.MessageType messageType: observer.getSupportedMessageTypes()) {
      messageObserversPerTypeMap.get(messageType).remove(observer);
    }
  }

  //If any of the observers throws an exception no further ones will receive the notification
  public boolean notifyMessageObservers(DeploymentMessageToken message, DeploymentMessageSender.MessageType messageType) {
    LOG.debug("[DeploymentMessageAgent] Received message: {}", message);
    // The iterator walks a snapshot of the copy-on-write list, so observers added or removed
    // during delivery do not affect this call.
    Iterator<MessageObserver> iterator = messageObserversPerTypeMap.get(messageType).iterator();
    MessageObserver.UpdateStatus updateStatus = MessageObserver.UpdateStatus.SKIPPED;

    while (iterator.hasNext()) {
      MessageObserver.UpdateStatus status = iterator.next().processDeploymentMessage(message, messageType);
      //override status only if it's definitive; an ERROR is never overridden.
      if (status != MessageObserver.UpdateStatus.SKIPPED && updateStatus != MessageObserver.UpdateStatus.ERROR) {
        // Example: statuses SKIPPED, SUCCESS, ERROR, SUCCESS give SUCCESS and then ERROR, which
        // the last SUCCESS cannot replace, so the result is false; all SKIPPED, or no observers at
        // all, also return false.
        updateStatus = status;
      }
    }
    return updateStatus == MessageObserver.UpdateStatus.SUCCESS;
  }

  /**
   * Synchronized so the lookup and the add act as one step against other register and unregister
   * calls; a second sender for a type throws IllegalStateException and leaves the first in place.
   */
  public synchronized boolean registerMessageSender(DeploymentMessageSender messageSender) {
    LOG.info("[DeploymentMessageAgent] Registering DeploymentMessageSender for {}", messageSender.getMessageType().name());
    DeploymentMessageSender oldSender = getDeploymentMessageSender(messageSender.getMessageType());
    if (oldSender == null) {
      return messageSenders.add(messageSender);
    } else {
      //only one sender may be registered per message type.
      String errorMessage = String.format("Another DeploymentMessageSender is already registered for the type [%s]: [%s]",
                                               messageSender.getMessageType().toString(), oldSender.toString());
      throw new IllegalStateException(errorMessage);
    }
  }

  public synchronized boolean unregisterMessageSender(DeploymentMessageSender messageSender) {
    LOG.info("[DeploymentMessageAgent] Unregistering DeploymentMessageSender for {}", messageSender.getMessageType().name());
    return messageSenders.remove(messageSender);
  }

  /**
   * Linear scan that returns the first sender of the type, or null when none is registered.
   */
  public DeploymentMessageSender getDeploymentMessageSender(DeploymentMessageSender.MessageType messageType) {
    Optional<DeploymentMessageSender> existentSender = messageSenders.stream()
        .filter(sender -> sender.getMessageType() == messageType)
        .findFirst();
    return existentSender.orElse(null);
  }
}
