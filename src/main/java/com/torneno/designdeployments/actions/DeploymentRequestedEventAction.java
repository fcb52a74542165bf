/*
 * Abstract first step of every deployment pipeline: it fixes the event name to REQUESTED, while
 * each subclass supplies its pipeline version and the next action in the chain. The resolver
 * registers pipelines from instances of this type and walks their linked actions.
 */
package com.torneno.designdeployments.actions;

import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.ManualDeploymentEventAction;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;

/**
 * Because of this marker, the resolver's populateActionMap puts the REQUESTED step only in the
 * all-actions map and never lets executeNextAutoEventAction run it.
 */
@ManualDeploymentEventAction
public abstract class DeploymentRequestedEventAction extends DeploymentEventAction {
  public static final String FAILED_ACTION_TEXT = "receive";

  protected DeploymentRequestedEventAction(DeploymentManager deploymentManager, int version, DeploymentEventAction nextEvent) {
    super(deploymentManager, DeploymentEvent.EventName.REQUESTED, version, nextEvent);
  }

  /**
   * Returns null for every deployment and every previous status, so this step prepares no event.
   */
  @Override
  public DeploymentEvent prepare(Deployment deployment, DeploymentEvent.EventStatus previousEventStatus) {
    return null;
  }
}
