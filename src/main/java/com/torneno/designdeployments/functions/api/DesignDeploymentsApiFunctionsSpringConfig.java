/*
 * Wires the deployment expression functions into Spring and publishes them together through one
 * FunctionSupplier keyed by each function's id. The imported configurations supply the services,
 * managers and settings that the three function beans take as parameters. Spring builds those
 * function beans first and then hands them to deploymentApiFunctions, which puts them in an
 * immutable map. Only functions added to that map are exposed by the supplier, so a new function
 * needs both its own bean method and a put call here.
 */
package com.torneno.designdeployments.functions.api;

import com.torneno.cache.AppianCacheFactory;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceProviderSpringConfig;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.data.DesignDeploymentsDataSpringConfig;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DesignDeploymentsManagerSpringConfig;
import com.torneno.designdeployments.messaging.transit.AppianEnvVersionComparator;
import com.torneno.designdeployments.messaging.transit.DesignDeploymentsTransitSpringConfig;
import com.torneno.designdeployments.service.DeploymentHistoryService;
import com.torneno.designdeployments.service.DesignDeploymentsServiceSpringConfig;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.CustomBrandingConfiguration;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The imported configurations are the sources of the beans that the bean methods below request as
 * parameters.
 */
@Configuration
@Import({
    AppianLegacyServicesSpringConfig.class,
    ConnectedEnvironmentsServiceProviderSpringConfig.class,
    ConnectedEnvironmentsServiceSpringConfig.class,
    DesignDeploymentsDataSpringConfig.class,
    DesignDeploymentsManagerSpringConfig.class,
    DesignDeploymentsServiceSpringConfig.class,
    DesignDeploymentsTransitSpringConfig.class,
    EngFeatureTogglesSpringConfig.class,
    SuiteSpringConfig.class
})
public class DesignDeploymentsApiFunctionsSpringConfig {
    @Bean
    FunctionSupplier deploymentApiFunctions(
        AreDeploymentsPendingReview areDeploymentsPendingReview,
        DeploymentFunction deploymentFunction,
        IsCEMajorVersionMatch isCEMajorVersionMatch) {
        // ImmutableMap.Builder rejects duplicate keys when build() runs, so two functions sharing
        // an FN_ID would stop this bean from being created rather than one silently replacing the
        // other.
        ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
            .put(AreDeploymentsPendingReview.FN_ID, areDeploymentsPendingReview)
            .put(DeploymentFunction.FN_ID, deploymentFunction)
            .put(IsCEMajorVersionMatch.FN_ID, isCEMajorVersionMatch)
            .build();

        return new FunctionSupplier(functions);
    }

    @Bean
    AreDeploymentsPendingReview areDeploymentsPendingReview(IsUserDeploymentReviewer isUserDeploymentReviewer,
        DeploymentHistoryService deploymentHistoryService) {
        // The pending-review function gets its cache from the process-wide AppianCacheFactory
        // instance using the named cache configuration file. That cache is not a Spring bean and
        // is fetched once, when this bean is created.
        return new AreDeploymentsPendingReview(
            AppianCacheFactory.getInstance().getCache("appian/cache/jcs-deploymentsPendingReviewCache-config.ccf"),
            isUserDeploymentReviewer, deploymentHistoryService
        );
    }

    @Bean
    DeploymentFunction deploymentFunction(
        ConnectedEnvironmentsService connectedEnvironmentsService,
        LegacyServiceProvider legacyServiceProvider,
        CustomBrandingConfiguration customBrandingConfiguration,
        DeploymentManager deploymentManager,
        DeploymentUserRetriever deploymentUserRetriever) {
        // The content service is passed as a method reference, so DeploymentFunction asks the
        // legacy provider for it each time the reference is invoked instead of receiving one
        // instance at wiring time.
        return new DeploymentFunction(
            connectedEnvironmentsService,
            legacyServiceProvider::getContentService,
            customBrandingConfiguration,
            deploymentManager,
            deploymentUserRetriever
        );
    }

    @Bean
    IsCEMajorVersionMatch isCEMajorVersionMatch(AppianEnvVersionComparator appianEnvVersionComparator) {
        return new IsCEMajorVersionMatch(appianEnvVersionComparator);
    }
}
