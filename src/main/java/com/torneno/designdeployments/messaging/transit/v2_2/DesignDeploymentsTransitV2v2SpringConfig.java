/*
 * Declares the Spring beans for V2_2. The sanitizer wraps the V2_3 sanitizer bean, which Spring
 * takes from the context where the v2_3 configuration declares it. The audit info handler gets
 * this V2_2 sanitizer.
 */
package com.torneno.designdeployments.messaging.transit.v2_2;

import com.torneno.designdeployments.messaging.transit.v2_3.DeploymentTypeSanitizerV2v3;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignDeploymentsTransitV2v2SpringConfig {

  @Bean
  DeploymentAuditInfoV2v2Handler deploymentAuditInfoV2v2Handler(DeploymentTypeSanitizerV2v2 deploymentTypeSanitizerV2v2) {
    return new DeploymentAuditInfoV2v2Handler(deploymentTypeSanitizerV2v2);
  }

  @Bean
  DeploymentTypeSanitizerV2v2 deploymentTypeSanitizerV2v2(DeploymentTypeSanitizerV2v3 deploymentTypeSanitizerV2v3) {
    return new DeploymentTypeSanitizerV2v2(deploymentTypeSanitizerV2v3);
  }
}
