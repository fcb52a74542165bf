/*
 * Second-version imported-event action that takes all import behaviour from
 * DeploymentImportedEventAction and wires the portal V2 action in as the next step. Its own code
 * does two things: it hands the parent the literal 2, and it overrides how the deployment moves on
 * to that next step.
 */
package com.torneno.designdeployments.actions.imported;

import com.torneno.designdeployments.actions.portal.DeploymentPortalEventActionV2;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.portals.PortalDependencyCalculator;
import com.torneno.designdeployments.util.RunAsUserEscalator;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.icf.NonPackageIcfImporter;
import com.torneno.object.action.ImportReaction;

public class DeploymentImportedEventActionV2 extends DeploymentImportedEventAction {

    public DeploymentImportedEventActionV2(DeploymentManager deploymentManager,
                                           ImportReaction importReaction,
                                           DeploymentPortalEventActionV2 nextAction,
                                           DeploymentNotifier deploymentNotifier,
                                           RunAsUserEscalator runAsUserEscalator,
                                           NonPackageIcfImporter nonPackageIcfImporter,
                                           PortalDependencyCalculator portalDependencyCalculator,
                                           FeatureToggleClient featureToggleClient) {
        // Passes every collaborator straight to the parent. The literal 2 fills the slot where
        // ManualDeploymentImportedEventActionV1 passes 1.
        super(deploymentManager, importReaction, nextAction, deploymentNotifier, 2, runAsUserEscalator, nonPackageIcfImporter, portalDependencyCalculator, featureToggleClient);
    }

    @Override
    public DeploymentEvent activateNextAction(Deployment deployment, DeploymentEvent currentDeploymentEvent) {
        // Delegates to the parent's activateNextActionWithNotification with the same deployment
        // and current event, so advancing from this step goes through that notifying path.
        return activateNextActionWithNotification(deployment, currentDeploymentEvent);
    }
}
