/*
 * Downgrades a deployment type for V2_3 receivers. The V2_4 sanitizer runs first, then
 * OUTGOING_MANUAL_ADMIN_SETTINGS is replaced by OUTGOING_MANUAL, and every other type, including
 * null, comes back as it is.
 */
package com.torneno.designdeployments.messaging.transit.v2_3;

import com.torneno.designdeployments.messaging.transit.DeploymentTypeSanitizer;
import com.torneno.designdeployments.messaging.transit.v2_4.DeploymentTypeSanitizerV2v4;
import com.torneno.designdeployments.persistence.Deployment;

public class DeploymentTypeSanitizerV2v3 implements DeploymentTypeSanitizer {

  // the type is first passed through the next version's sanitizer, then mapped to a type expected here
  private final DeploymentTypeSanitizerV2v4 deploymentTypeSanitizerV2v4;

  public DeploymentTypeSanitizerV2v3(DeploymentTypeSanitizerV2v4 deploymentTypeSanitizerV2v4) {
    this.deploymentTypeSanitizerV2v4 = deploymentTypeSanitizerV2v4;
  }

  @Override
  public Deployment.Type sanitizeType(Deployment.Type deploymentType) {
    // Running the newer step first keeps the chain ordered, so the V2_2 sanitizer, which calls
    // this one, sees the result of both later versions.
    deploymentType = deploymentTypeSanitizerV2v4.sanitizeType(deploymentType);
    if (deploymentType == Deployment.Type.OUTGOING_MANUAL_ADMIN_SETTINGS) {
      deploymentType = Deployment.Type.OUTGOING_MANUAL;
    }
    return deploymentType;
  }
}
