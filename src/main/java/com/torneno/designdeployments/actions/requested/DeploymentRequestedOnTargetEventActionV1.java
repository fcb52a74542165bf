/*
 * Binds the requested-on-target event action to its version 1 wiring. The constructor only
 * forwards its collaborators to DeploymentRequestedOnTargetEventAction, pairing it with the
 * version 1 reviewed-event action and the fixed integer 1, and adds no behavior of its own.
 */
package com.torneno.designdeployments.actions.requested;

import com.torneno.designdeployments.actions.reviewed.DeploymentReviewedEventActionV1;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentEmailer;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;
import com.torneno.suiteapi.applications.ApplicationService;

public class DeploymentRequestedOnTargetEventActionV1 extends DeploymentRequestedOnTargetEventAction{
    public DeploymentRequestedOnTargetEventActionV1(DeploymentManager deploymentManager, 
                                                    DeploymentReviewedEventActionV1 reviewedEventActionV1,
                                                    DeploymentEmailer emailer,
                                                    DesignDeploymentConfiguration designDeploymentConfiguration, 
                                                    ApplicationService applicationService,
                                                    DeploymentUserRetriever userRetriever,
                                                    FeatureToggleClient featureToggleClient,
                                                    SecurityEscalator securityEscalator) {

        // Argument order must match the parent constructor. The literal 1 sits between the user
        // retriever and the feature toggle client; the V2 class passes 2 in the same slot,
        // together with its V2 reviewed action.
        super(deploymentManager, reviewedEventActionV1, emailer, designDeploymentConfiguration, applicationService,
                userRetriever, 1, featureToggleClient, securityEscalator);
    }
}
