/*
 * Declares the Spring beans for V2_3. The sanitizer is built around the V2_4 sanitizer bean from
 * the v2_4 configuration, and the handler receives it. The v2_2 configuration also wraps this same
 * sanitizer as its inner step.
 */
package com.torneno.designdeployments.messaging.transit.v2_3;

import com.torneno.designdeployments.messaging.transit.v2_4.DeploymentTypeSanitizerV2v4;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignDeploymentsTransitV2v3SpringConfig {

  @Bean
  DeploymentAuditInfoV2v3Handler deploymentAuditInfoV2v3Handler(DeploymentTypeSanitizerV2v3 deploymentTypeSanitizerV2v3) {
    return new DeploymentAuditInfoV2v3Handler(deploymentTypeSanitizerV2v3);
  }

  @Bean
  DeploymentTypeSanitizerV2v3 deploymentTypeSanitizerV2v3(
      DeploymentTypeSanitizerV2v4 deploymentTypeSanitizerV2v4) {
    return new DeploymentTypeSanitizerV2v3(deploymentTypeSanitizerV2v4);
  }
}
