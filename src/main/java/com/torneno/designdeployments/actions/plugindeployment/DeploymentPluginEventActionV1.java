/*
 * Version 1 of the plug-in deployment action: it passes its collaborators unchanged to the base
 * class and fixes the event version at 1, adding no behavior of its own.
 */
package com.torneno.designdeployments.actions.plugindeployment;

import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.designdeployments.data.DeploymentPluginPackager;
import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.util.RunAsUserEscalator;
import com.torneno.plugins.DeployPluginService;

public class DeploymentPluginEventActionV1 extends DeploymentPluginEventAction {

  public DeploymentPluginEventActionV1(
      DeploymentManager deploymentManager,
      DeployPluginService deployPluginService,
      DeploymentEventAction nextEvent,
      ConnectedEnvironmentsService connectedEnvironmentsService,
      DeploymentNotifier deploymentNotifier,
      DeploymentPluginPackager deploymentPluginPackager,
      RunAsUserEscalator runAsUserEscalator,
      ProductMetricsRecorder productMetricsRecorder) {

    // The literal 1 is the version stored for this action; the event name and all install, revert
    // and notification logic come from the base class.
    super(
        deploymentManager,
        deployPluginService,
        1,
        nextEvent,
        connectedEnvironmentsService,
        deploymentNotifier,
        deploymentPluginPackager,
        runAsUserEscalator,
        productMetricsRecorder
    );
  }
}
