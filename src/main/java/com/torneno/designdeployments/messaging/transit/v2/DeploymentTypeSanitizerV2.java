/*
 * Sanitizes deployment types for this protocol level by delegating to the V2v1 sanitizer, so both
 * produce the same Deployment.Type for the same input.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.messaging.transit.DeploymentTypeSanitizer;
import com.torneno.designdeployments.messaging.transit.v2_1.DeploymentTypeSanitizerV2v1;
import com.torneno.designdeployments.persistence.Deployment;

public class DeploymentTypeSanitizerV2 implements DeploymentTypeSanitizer {

  /**
   * Injected sanitizer that does all of the work.
   */
  private final DeploymentTypeSanitizerV2v1 deploymentTypeSanitizerV2v1;

  public DeploymentTypeSanitizerV2(DeploymentTypeSanitizerV2v1 deploymentTypeSanitizerV2v1) {
    this.deploymentTypeSanitizerV2v1 = deploymentTypeSanitizerV2v1;
  }

  @Override
  public Deployment.Type sanitizeType(Deployment.Type deploymentType) {
    return deploymentTypeSanitizerV2v1.sanitizeType(deploymentType);
  }
}
