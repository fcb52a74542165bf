/*
 * Spring configuration that builds the DeploymentAppParser bean, importing the legacy-services and
 * deployment-document configurations so the LegacyServiceProvider and DeploymentDocumentManager it
 * needs can be injected.
 */
package com.torneno.designdeployments.apps;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.doc.DesignDeploymentsDocSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    AppianLegacyServicesSpringConfig.class,
    DesignDeploymentsDocSpringConfig.class
})
public class DesignDeploymentsAppsSpringConfig {

    // Both arguments are resolved by Spring from the imported configurations.
    @Bean
    public DeploymentAppParser deploymentAppParser(DeploymentDocumentManager deploymentDocumentManager, LegacyServiceProvider legacyServiceProvider) {
            return new DeploymentAppParser(deploymentDocumentManager, legacyServiceProvider);
    }
}
