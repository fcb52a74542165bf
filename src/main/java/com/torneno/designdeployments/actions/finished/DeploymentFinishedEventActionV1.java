/*
 * Version 1 of the finishing action. The public constructor fixes the version at 1, and the
 * package-private one lets classes in this package pass any version.
 */
package com.torneno.designdeployments.actions.finished;

import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;

public class DeploymentFinishedEventActionV1 extends DeploymentFinishedEventAction {
    public DeploymentFinishedEventActionV1(DeploymentManager deploymentManager, DeploymentNotifier deploymentNotifier) {
        this(deploymentManager, deploymentNotifier, 1);
    }

    DeploymentFinishedEventActionV1(DeploymentManager deploymentManager, DeploymentNotifier deploymentNotifier, int version) {
        super(deploymentManager, deploymentNotifier, version);
    }
}
