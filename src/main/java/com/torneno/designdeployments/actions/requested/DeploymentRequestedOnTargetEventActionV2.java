/*
 * Binds the requested-on-target event action to its version 2 wiring. The constructor only
 * forwards its collaborators to DeploymentRequestedOnTargetEventAction, pairing it with the
 * version 2 reviewed-event action and the fixed integer 2, and adds no behavior of its own.
 */
package com.torneno.designdeployments.actions.requested;

import com.torneno.designdeployments.actions.reviewed.DeploymentReviewedEventActionV2;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentEmailer;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;
import com.torneno.suiteapi.applications.ApplicationService;

public class DeploymentRequestedOnTargetEventActionV2 extends DeploymentRequestedOnTargetEventAction {
    public DeploymentRequestedOnTargetEventActionV2(DeploymentManager deploymentManager, 
                                                    DeploymentReviewedEventActionV2 reviewedEventActionV2,
                                                    DeploymentEmailer emailer,
                                                    DesignDeploymentConfiguration designDeploymentConfiguration, 
                                                    ApplicationService applicationService,
                                                    DeploymentUserRetriever userRetriever,
                                                    FeatureToggleClient featureToggleClient,
                                                    SecurityEscalator securityEscalator) {

        // Argument order must match the parent constructor. The literal 2 sits between the user
        // retriever and the feature toggle client, the slot where the V1 class passes 1 together
        // with its V1 reviewed action.
        super(deploymentManager, reviewedEventActionV2, emailer, designDeploymentConfiguration, applicationService,
                userRetriever, 2, featureToggleClient, securityEscalator);
    }
}
