package com.torneno.designdeployments.data;

import com.torneno.designdeployments.persistence.DeploymentEvent;

/**
 * Wraps a {@link DeploymentEvent} by copying it.
 */
public class DeploymentEventWithContent extends DeploymentEvent {
  /**
   * Copies the given event through the superclass copy constructor.
   */
  public DeploymentEventWithContent(DeploymentEvent deploymentEvent) {
    super(deploymentEvent);
  }
}
