/*
 * Immutable pair of a DeploymentEvent and its deployment log id, sent together as one message by
 * DeploymentStatusMessageHandler.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.designdeployments.persistence.DeploymentEvent;

/**
 * Class for messaging a DeploymentEvent and the associated Log ID. It's used by the deployment status
 * message handler.
 */
public class DeploymentStatusRequest{

    private final Long deploymentLogId;
    private final DeploymentEvent deploymentEvent;

    /**
     * The argument order is event first, then log id, the reverse of the field order. The log id
     * is a Long and is not checked, so it may be null.
     */
    public DeploymentStatusRequest(DeploymentEvent event, Long logId) {
      this.deploymentLogId = logId;
      this.deploymentEvent = event;
    }

    public DeploymentEvent getDeploymentEvent() {
      return deploymentEvent;
    }

    public Long getDeploymentLogId() {
      return deploymentLogId;
    }
}
