/*
 * Version 1 of the review action: it supplies version number 1 and its next action to the shared
 * base and keeps every inherited behavior, including plain activateNextAction after approval or
 * skip.
 */
package com.torneno.designdeployments.actions.reviewed;

import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.features.FeatureToggleClient;

/**
 * Version 1 of the human review action (see {@link DeploymentReviewedEventAction}).
 */
public class DeploymentReviewedEventActionV1  extends DeploymentReviewedEventAction {

  public DeploymentReviewedEventActionV1(
      DeploymentManager deploymentManager,
      DeploymentEventAction deploymentEventAction,
      DeploymentNotifier deploymentNotifier,
      FeatureToggleClient featureToggleClient) {
    // The second constructor argument becomes the action activated after an approval or a skip.
    super(deploymentManager, 1, deploymentEventAction, deploymentNotifier, featureToggleClient);
  }

}
