/*
 * Delivers polled deployment messages to the observers registered with the message agent, tagging
 * each with this executor's message type. The work runs synchronously under an admin security
 * context. The export subclass reuses the admin wrapper but moves the work onto a thread pool.
 */
package com.torneno.designdeployments.durability;

import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.List;
import java.util.concurrent.Callable;

public class DeploymentKafkaExecutor {
    protected final DeploymentMessageAgent deploymentMessageAgent;
    protected final DeploymentMessageSender.MessageType messageType;

    protected DeploymentKafkaExecutor(final DeploymentMessageAgent deploymentMessageAgent,
                                      final DeploymentMessageSender.MessageType messageType) {
        this.deploymentMessageAgent = deploymentMessageAgent;
        this.messageType = messageType;
    }

    public DeploymentMessageSender.MessageType getMessageType() {
        return messageType;
    }

    int processMessages(final List<DeploymentMessageToken> messages) {
        // One admin context covers the whole batch, and observers are notified in list order. The
        // returned count is the batch size, so an empty list returns 0.
        return processMessageAsAdmin(() -> {
            messages.forEach(message -> this.deploymentMessageAgent.notifyMessageObservers(message, this.messageType));

            return messages.size();
        });
    }

    protected <T> T processMessageAsAdmin(final Callable<T> kafkaTask) {
        return SpringSecurityContextHelper.runAsAdmin(kafkaTask);
    }
}
