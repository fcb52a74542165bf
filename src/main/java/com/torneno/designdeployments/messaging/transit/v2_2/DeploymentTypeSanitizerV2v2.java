/*
 * Downgrades a deployment type for V2_2 receivers. It first applies the V2_3 downgrade, then
 * replaces OUTGOING_FROM_EXTERNAL_SYSTEM with OUTGOING, and lets every other type, null included,
 * pass through unchanged.
 */
package com.torneno.designdeployments.messaging.transit.v2_2;

import com.torneno.designdeployments.messaging.transit.DeploymentTypeSanitizer;
import com.torneno.designdeployments.messaging.transit.v2_3.DeploymentTypeSanitizerV2v3;
import com.torneno.designdeployments.persistence.Deployment;

public class DeploymentTypeSanitizerV2v2 implements DeploymentTypeSanitizer {

  // the type is first passed through the next version's sanitizer, then mapped to a type expected here
  private final DeploymentTypeSanitizerV2v3 deploymentTypeSanitizerV2v3;

  public DeploymentTypeSanitizerV2v2(DeploymentTypeSanitizerV2v3 deploymentTypeSanitizerV2v3) {
    this.deploymentTypeSanitizerV2v3 = deploymentTypeSanitizerV2v3;
  }

  @Override
  public Deployment.Type sanitizeType(Deployment.Type deploymentType) {
    // The next version's mapping runs first, so any type it produces is still checked against this
    // version's rule.
    deploymentType = deploymentTypeSanitizerV2v3.sanitizeType(deploymentType);
    if (deploymentType == Deployment.Type.OUTGOING_FROM_EXTERNAL_SYSTEM) {
      deploymentType = Deployment.Type.OUTGOING;
    }
    return deploymentType;
  }
}
