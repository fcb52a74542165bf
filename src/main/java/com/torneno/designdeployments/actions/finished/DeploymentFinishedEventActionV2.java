/*
 * Version 2 of the finishing action. It has the same behaviour as the base class, but passes
 * version 2.
 */
package com.torneno.designdeployments.actions.finished;

import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;

public class DeploymentFinishedEventActionV2 extends DeploymentFinishedEventAction {
    public DeploymentFinishedEventActionV2(DeploymentManager deploymentManager, DeploymentNotifier deploymentNotifier) {
        super(deploymentManager, deploymentNotifier, 2);
    }
}
