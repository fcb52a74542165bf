/*
 * Bundles the design-deployment Spring setup into one entry point: the class declares no beans
 * itself and, through @Import, pulls in fifteen other configuration classes (async IX, actions,
 * application packages, apps, docs, durability, feature toggles, functions, handlers, manager,
 * portal import, post-deploy processing, reactions, transit messaging and plugin deployment
 * monitoring), so that registering this single class makes all of their beans available together.
 */
package com.torneno.designdeployments;

import com.torneno.designdeployments.actions.DesignDeploymentsActionSpringConfig;
import com.torneno.designdeployments.applicationPackages.DesignDeploymentsAppPackagesSpringConfig;
import com.torneno.designdeployments.apps.DesignDeploymentsAppsSpringConfig;
import com.torneno.designdeployments.doc.DesignDeploymentsDocSpringConfig;
import com.torneno.designdeployments.durability.DesignDeploymentsDurabilitySpringConfig;
import com.torneno.designdeployments.featuretoggles.DesignDeploymentsFeatureToggleSpringConfig;
import com.torneno.designdeployments.functions.DesignDeploymentsFunctionSpringConfig;
import com.torneno.designdeployments.handler.DesignDeploymentsHandlerSpringConfig;
import com.torneno.designdeployments.ix.AsyncIxSpringConfig;
import com.torneno.designdeployments.manager.DesignDeploymentsManagerSpringConfig;
import com.torneno.designdeployments.messaging.transit.DesignDeploymentsTransitSpringConfig;
import com.torneno.designdeployments.monitoring.PluginDeploymentsSpringConfig;
import com.torneno.designdeployments.portals.DesignDeploymentsPortalImportSpringConfig;
import com.torneno.designdeployments.postdeployprocess.DesignDeploymentsPostDeployProcessSpringConfig;
import com.torneno.designdeployments.reactions.DesignDeploymentsReactionsSpringConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The class body stays empty on purpose; everything it contributes comes from these two
 * annotations, so a new sub-area's configuration only takes effect once its class is added to the
 * import list below.
 */
@Configuration
@Import({
    AsyncIxSpringConfig.class,
    DesignDeploymentsActionSpringConfig.class,
    DesignDeploymentsAppPackagesSpringConfig.class,
    DesignDeploymentsAppsSpringConfig.class,
    DesignDeploymentsDocSpringConfig.class,
    DesignDeploymentsDurabilitySpringConfig.class,
    DesignDeploymentsFeatureToggleSpringConfig.class,
    DesignDeploymentsFunctionSpringConfig.class,
    DesignDeploymentsHandlerSpringConfig.class,
    DesignDeploymentsManagerSpringConfig.class,
    DesignDeploymentsPortalImportSpringConfig.class,
    DesignDeploymentsPostDeployProcessSpringConfig.class,
    DesignDeploymentsReactionsSpringConfig.class,
    DesignDeploymentsTransitSpringConfig.class,
    PluginDeploymentsSpringConfig.class,
})
public class DesignDeploymentsSpringConfig {
}
