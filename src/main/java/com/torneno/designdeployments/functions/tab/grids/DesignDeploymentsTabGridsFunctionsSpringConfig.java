/*
 * Builds each deployments-grid expression function from injected services and registers all of
 * them under their FN_ID in one FunctionSupplier. Each function bean method only forwards its
 * parameters to a constructor. The supplier bean receives the built functions as parameters, so
 * Spring creates every function before the map is assembled, and the same instances the supplier
 * holds are also available as beans on their own.
 */
package com.torneno.designdeployments.functions.tab.grids;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.designdeployments.data.DeploymentStatusRetriever;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.data.DesignDeploymentsDataSpringConfig;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.designdeployments.service.DeploymentHistoryService;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.service.DesignDeploymentsServiceSpringConfig;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeSpringConfig;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ AppianLegacyServicesSpringConfig.class, AppianSharedSpringConfig.class,
              DesignDeploymentsDataSpringConfig.class, DesignDeploymentsServiceSpringConfig.class,
              EngFeatureTogglesSpringConfig.class, SecurityContextHelperSpringConfig.class,
              TypeSpringConfig.class })
public class DesignDeploymentsTabGridsFunctionsSpringConfig {

    // All six grid functions are exposed through one supplier keyed by function id; a function
    // left out of this map cannot be called by its id.
    @Bean
    FunctionSupplier gridDeploymentHistoryFunction(
            DeploymentApplicationSuggestionFunction deploymentApplicationSuggestionFunction,
            GetDeploymentApplicationsByUuidFunction getDeploymentApplicationsByUuidFunction,
            GetVisiblePreviouslyDeployedAppsFunction getVisiblePreviouslyDeployedAppsFunction,
            QueryDeploymentHistoryFunction queryDeploymentHistoryFunction,
            GetVisibleApplicationsFunction getVisibleApplicationsFunction,
            GetAppianVersionFunction getAppianVersionFunction,
            DeploymentService deploymentService) {
        // ImmutableMap's builder throws IllegalArgumentException from build when two entries share
        // a key, so two functions with the same FN_ID make this bean's creation fail instead of
        // one silently replacing the other.
        final ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
                .put(DeploymentApplicationSuggestionFunction.FN_ID, deploymentApplicationSuggestionFunction)
                .put(GetDeploymentApplicationsByUuidFunction.FN_ID, getDeploymentApplicationsByUuidFunction)
                .put(GetVisiblePreviouslyDeployedAppsFunction.FN_ID, getVisiblePreviouslyDeployedAppsFunction)
                .put(QueryDeploymentHistoryFunction.FN_ID, queryDeploymentHistoryFunction)
                .put(GetVisibleApplicationsFunction.FN_ID, getVisibleApplicationsFunction)
                .put(GetAppianVersionFunction.FN_ID, getAppianVersionFunction)
                .build();
        // Callers resolve a function by its Id through this supplier, so the map keys must match
        // the FN_ID each function declares.
        return new FunctionSupplier(functions);
    }

    @Bean
    public DeploymentApplicationSuggestionFunction deploymentApplicationSuggestionFunction(
            DeploymentHistoryService deploymentHistoryService, IsUserDeploymentReviewer isUserDeploymentReviewer,
            FeatureToggleClient featureToggleClient) {
        // All three dependencies are handed over unchanged, in the same order as the constructor
        // declares them.
        return new DeploymentApplicationSuggestionFunction(deploymentHistoryService, isUserDeploymentReviewer,
                                                           featureToggleClient);
    }

    @Bean
    public GetDeploymentApplicationsByUuidFunction getDeploymentApplicationsByUuidFunction(
            DeploymentHistoryService deploymentHistoryService) {
        return new GetDeploymentApplicationsByUuidFunction(deploymentHistoryService);
    }

    @Bean
    public GetVisiblePreviouslyDeployedAppsFunction getVisiblePreviouslyDeployedAppsFunction(
            IsUserDeploymentReviewer isUserDeploymentReviewer, ApplicationService applicationService,
            SecurityEscalator securityEscalator, DeploymentService deploymentService) {
        // This function lists the apps the caller can access through the application service and
        // security escalator, then keeps only those that DeploymentService reports as deployed.
        return new GetVisiblePreviouslyDeployedAppsFunction(isUserDeploymentReviewer, applicationService,
                                                            securityEscalator, deploymentService);
    }

    @Bean
    public GetVisibleApplicationsFunction getVisibleApplicationsFunction(
            IsUserDeploymentReviewer isUserDeploymentReviewer, LegacyServiceProvider legacyServiceProvider,
            SecurityEscalator securityEscalator, DeploymentService deploymentService) {
        return new GetVisibleApplicationsFunction(isUserDeploymentReviewer, legacyServiceProvider,
                                                  securityEscalator, deploymentService);
    }

    @Bean
    public GetAppianVersionFunction getAppianVersionFunction(SuiteConfiguration suiteConfiguration) {
        return new GetAppianVersionFunction(suiteConfiguration);
    }

    @Bean
    public QueryDeploymentHistoryFunction queryDeploymentHistoryFunction(DeploymentService deploymentService,
                                                                         DeploymentHistoryService deploymentHistoryService, DeploymentUserRetriever deploymentUserRetriever,
                                                                         DeploymentStatusRetriever deploymentStatusRetriever, TypeService typeService) {
        // The constructor takes the status retriever before the user retriever, the reverse of
        // this method's parameter order, so keep the arguments matched by type rather than by
        // position when editing.
        return new QueryDeploymentHistoryFunction(deploymentService, deploymentHistoryService,
                                                  deploymentStatusRetriever, deploymentUserRetriever, typeService);
    }
}
