/*
 * Fixes the portal event action at version 2 and passes every collaborator through unchanged, so
 * preparation, publishing, index reconciliation and failure handling all come from
 * DeploymentPortalEventAction. Its constructor is public while the base constructor is protected,
 * so this is the type that code outside the package and hierarchy can instantiate.
 */
package com.torneno.designdeployments.actions.portal;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.designdeployments.actions.finished.DeploymentFinishedEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.portals.PortalSynchronousPublishingHandler;
import com.torneno.designdeployments.util.RunAsUserEscalator;
import com.torneno.features.FeatureToggleClient;
import com.torneno.portaldesigner.manager.AffectedPortalsCalculationMessageSender;
import com.torneno.portaldesigner.searchserver.AffectedPortalsSearchService;

import java.util.function.Supplier;

public class DeploymentPortalEventActionV2 extends DeploymentPortalEventAction {

    public DeploymentPortalEventActionV2(DeploymentManager deploymentManager,
                                         DeploymentFinishedEventAction nextEvent,
                                         FeatureToggleClient featureToggleClient,
                                         ConnectedEnvironmentsService connectedEnvironmentsService,
                                         DeploymentNotifier deploymentNotifier,
                                         RunAsUserEscalator runAsUserEscalator,
                                         Supplier<PortalSynchronousPublishingHandler> portalSynchronousPublishingHandlerFunction,
                                         AffectedPortalsSearchService affectedPortalsSearchService,
                                         AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender) {
        // Version 2 fills the base constructor's version argument, which the base registers
        // together with PORTAL_PUBLISHED and the given finished action as the next event.
        super(deploymentManager, 2, nextEvent, featureToggleClient, connectedEnvironmentsService, deploymentNotifier, runAsUserEscalator, portalSynchronousPublishingHandlerFunction, affectedPortalsSearchService, affectedPortalsCalculationMessageSender);
    }

}
