/*
 * Registers three feature toggle definitions as Spring beans, each pairing a toggle key with a
 * default state: the external deployment review toggle defaults to off, and the deployment audit
 * and prevent-self-approval toggles default to on.
 */
package com.torneno.designdeployments.featuretoggles;

import com.torneno.features.internal.FeatureToggleDefinition;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DesignDeploymentsFeatureToggleSpringConfig {

  /**
   * Unlike the other two bean methods this one is package-private, which Spring still registers.
   */
  @Bean
  FeatureToggleDefinition externalDeploymentReviewFeatureToggle() {
    return new FeatureToggleDefinition("ae.mining-data-flow.external-deployment-review", false);
  }

  @Bean
  public FeatureToggleDefinition deploymentAuditFeatureToggle() {
    return new FeatureToggleDefinition("ae.mining-acceleration.deployment-audit.enabled", true);
  }

  @Bean
  public FeatureToggleDefinition deploymentPreventSelfApprovalFeatureToggle() {
    return new FeatureToggleDefinition("ae.mining-acceleration.deployment-prevent-self-approval.enabled", true);
  }
}
