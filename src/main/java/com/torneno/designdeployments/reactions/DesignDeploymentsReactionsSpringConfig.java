/*
 * Spring configuration that registers the deployment reaction functions as beans. It imports the
 * data, manager and type configurations so that the reviewer check, the deployment manager and the
 * type service can be injected. The cache-clearing and export-error reactions take no
 * dependencies; the others receive theirs as bean method parameters.
 */
package com.torneno.designdeployments.reactions;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.designdeployments.data.DesignDeploymentsDataSpringConfig;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DesignDeploymentsManagerSpringConfig;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({DesignDeploymentsDataSpringConfig.class, DesignDeploymentsManagerSpringConfig.class, TypeSpringConfig.class})
public class DesignDeploymentsReactionsSpringConfig {

    @Bean
    ClearDeploymentsPendingReviewCache clearDeploymentsPendingReviewCache() {
        return new ClearDeploymentsPendingReviewCache();
    }

    @Bean
    DeploymentReviewMetricsReaction deploymentReviewMetricsReaction(IsUserDeploymentReviewer isUserDeploymentReviewer) {
        return new DeploymentReviewMetricsReaction(isUserDeploymentReviewer);
    }

    // The bean is named writeDictionaryToContentReaction after this method, while its reaction key
    // is dpl_writeInspectResultsWrapper, so lookups by bean name must use the method name.
    @Bean
    WriteInspectResultsWrapper writeDictionaryToContentReaction(DeploymentManager deploymentManager, TypeService typeService) {
        return new WriteInspectResultsWrapper(deploymentManager, typeService);
    }

    // The escalator lets this reaction delete the old ICF document as an administrator.
    @Bean
    UpdateIcfInDeploymentReaction updateIcfInDeploymentReaction(LegacyServiceProvider legacyServiceProvider, SecurityEscalator securityEscalator, DeploymentManager deploymentManager) {
        return new UpdateIcfInDeploymentReaction(legacyServiceProvider, securityEscalator, deploymentManager);
    }

    @Bean
    DeploymentExportErrorForInspectMetricsReaction deploymentExportErrorForInspectMetricsReaction() {
        return new DeploymentExportErrorForInspectMetricsReaction();
    }
}
