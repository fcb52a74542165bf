/*
 * Version 1 of the import action. It fixes the version number to 1 and accepts only the version 2
 * portal action as the step that runs after a successful or skipped import. All import, skip and
 * failure behavior comes from the base class.
 */
package com.torneno.designdeployments.actions.imported;

import com.torneno.designdeployments.actions.portal.DeploymentPortalEventActionV2;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.portals.PortalDependencyCalculator;
import com.torneno.designdeployments.util.RunAsUserEscalator;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.icf.NonPackageIcfImporter;
import com.torneno.object.action.ImportReaction;

public class DeploymentImportedEventActionV1 extends DeploymentImportedEventAction {

  public DeploymentImportedEventActionV1(DeploymentManager deploymentManager,
                                         ImportReaction importReaction,
                                         DeploymentPortalEventActionV2 nextAction,
                                         DeploymentNotifier deploymentNotifier,
                                         RunAsUserEscalator runAsUserEscalator,
                                         NonPackageIcfImporter nonPackageIcfImporter,
                                         PortalDependencyCalculator portalDependencyCalculator,
                                         FeatureToggleClient featureToggleClient) {
    // Passes the fixed version 1 to the base constructor; every other argument is forwarded
    // unchanged.
    super(deploymentManager, importReaction, nextAction, deploymentNotifier, 1, runAsUserEscalator, nonPackageIcfImporter, portalDependencyCalculator, featureToggleClient);
  }

}
