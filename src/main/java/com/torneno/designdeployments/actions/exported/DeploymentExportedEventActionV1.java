/*
 * Version 1 of the export action. It fixes the version number at 1 and passes the manager, export
 * reaction, finishing action, escalator and plugin packager unchanged to the base class, where all
 * of the behaviour is defined.
 */
package com.torneno.designdeployments.actions.exported;

import com.torneno.designdeployments.actions.finished.DeploymentFinishedEventAction;
import com.torneno.designdeployments.data.DeploymentPluginPackager;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.util.RunAsUserEscalator;
import com.torneno.object.action.ExportReaction;

public class DeploymentExportedEventActionV1 extends DeploymentExportedEventAction {

    public DeploymentExportedEventActionV1(
        DeploymentManager deploymentManager,
        ExportReaction exportReaction,
        DeploymentFinishedEventAction deploymentFinishedEventAction,
        RunAsUserEscalator runAsUserEscalator,
        DeploymentPluginPackager deploymentPluginPackager
    ) {
        super(deploymentManager, exportReaction, deploymentFinishedEventAction, 1, runAsUserEscalator, deploymentPluginPackager);
    }
}
