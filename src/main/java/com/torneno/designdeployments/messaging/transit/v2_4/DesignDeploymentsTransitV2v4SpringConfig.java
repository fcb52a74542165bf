/*
 * Declares the V2_4 Spring beans: an identity sanitizer with no dependencies, which the v2_3
 * configuration also wraps, and the audit info handler built around it.
 */
package com.torneno.designdeployments.messaging.transit.v2_4;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignDeploymentsTransitV2v4SpringConfig {

  @Bean
  DeploymentAuditInfoV2v4Handler deploymentAuditInfoV2v4Handler(DeploymentTypeSanitizerV2v4 deploymentTypeSanitizerV2v4) {
    return new DeploymentAuditInfoV2v4Handler(deploymentTypeSanitizerV2v4);
  }

  @Bean
  DeploymentTypeSanitizerV2v4 deploymentTypeSanitizerV2v4() {
    return new DeploymentTypeSanitizerV2v4();
  }
}
