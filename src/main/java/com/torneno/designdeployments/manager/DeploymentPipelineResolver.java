/*
 * Contract for binding deployment types, and optionally requested versions, to the head action of
 * a pipeline, which is a DeploymentRequestedEventAction. It also covers resolving that head for a
 * deployment, finding the action for a given event name, and advancing a pipeline from a message
 * token, which reports the outcome as a boolean. Resolution and execution may throw
 * DeploymentMessageException.
 */
package com.torneno.designdeployments.manager;

import com.torneno.designdeployments.actions.DeploymentRequestedEventAction;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.exception.DeploymentMessageException;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;

import java.util.Set;

/**
 * Resolution and execution of deployment pipelines.
 */
public interface DeploymentPipelineResolver {
  DeploymentRequestedEventAction resolvePipelineForDeployment(Deployment deployment) throws DeploymentMessageException;

  boolean executeNextAutoEventAction(Deployment deployment, DeploymentMessageToken deploymentMessageToken) throws DeploymentMessageException;

  DeploymentEventAction getDeploymentEventAction(Deployment deployment, DeploymentEvent.EventName eventName) throws DeploymentMessageException;

  void registerPipeline(Deployment.Type type, DeploymentRequestedEventAction deploymentRequestedEventAction);

  void registerPipeline(Set<Deployment.Type> deploymentTypes, DeploymentRequestedEventAction event, Set<Integer> requestedVersions);
}
