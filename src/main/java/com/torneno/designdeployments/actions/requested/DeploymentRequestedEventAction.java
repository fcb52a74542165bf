/*
 * Abstract base for actions on the REQUESTED deployment event: it fixes that event name and lets
 * subclasses set the version and the next action.
 */
package com.torneno.designdeployments.actions.requested;

import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.ManualDeploymentEventAction;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;

/**
 * The base action for the {@link DeploymentEvent.EventName#REQUESTED} deployment event.
 */
@ManualDeploymentEventAction
public abstract class DeploymentRequestedEventAction extends DeploymentEventAction
{
	
	/**
	 * Package-private, so only subclasses in this package can call it.
	 */
	DeploymentRequestedEventAction(DeploymentManager deploymentManager, int version, DeploymentEventAction nextEvent) {
		super(deploymentManager, DeploymentEvent.EventName.REQUESTED, version, nextEvent);
	}
	
	/**
	 * Does nothing for this event, whatever the previous event status.
	 */
	@Override
	public void prepare(Deployment request, DeploymentEvent.EventStatus previousEventStatus) {
		//noop
	}
}
