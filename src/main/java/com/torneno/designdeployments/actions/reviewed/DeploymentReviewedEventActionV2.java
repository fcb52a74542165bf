/*
 * Version 2 of the review action. It registers version number 2 and differs from the base only by
 * overriding activateNextAction. Because the base calls activateNextAction after a skip and after
 * a stored approval, both paths here go through activateNextActionWithNotification.
 */
package com.torneno.designdeployments.actions.reviewed;

import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.features.FeatureToggleClient;

/**
 * Version 2 of the human review action (see {@link DeploymentReviewedEventAction}). The next
 * action is activated together with a notification.
 */
public class DeploymentReviewedEventActionV2 extends DeploymentReviewedEventAction {

  public DeploymentReviewedEventActionV2(
      DeploymentManager deploymentManager,
      DeploymentEventAction nextEvent,
      DeploymentNotifier deploymentNotifier,
      FeatureToggleClient featureToggleClient) {
    super(deploymentManager, 2, nextEvent, deploymentNotifier, featureToggleClient);
  }

  /**
   * Rejections and failures never reach this override, since the base handles them with the
   * notifier and a status message instead of a next action.
   */
  @Override
  public DeploymentEvent activateNextAction(Deployment deployment, DeploymentEvent currentDeploymentEvent) {
    return activateNextActionWithNotification(deployment, currentDeploymentEvent);
  }

}
