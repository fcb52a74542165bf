package com.torneno.designdeployments.messaging.transit.v2_1;

import com.torneno.designdeployments.messaging.transit.DeploymentTypeSanitizer;
import com.torneno.designdeployments.messaging.transit.v2_2.DeploymentTypeSanitizerV2v2;
import com.torneno.designdeployments.persistence.Deployment;

/**
 * A deployment type {@link Deployment.Type#INCOMING_MANUAL_ADMIN_SETTINGS} cannot be returned to a conduit that expects
 * V2.1 or older. We report that this deployment is a normal INCOMING deployment instead.
 */
public class DeploymentTypeSanitizerV2v1 implements DeploymentTypeSanitizer {

  private final DeploymentTypeSanitizerV2v2 deploymentTypeSanitizerV2v2;

  public DeploymentTypeSanitizerV2v1(DeploymentTypeSanitizerV2v2 deploymentTypeSanitizerV2v2) {
    this.deploymentTypeSanitizerV2v2 = deploymentTypeSanitizerV2v2;
  }

  /**
   * Applies the version 2.2 mapping first, then collapses INCOMING_MANUAL_ADMIN_SETTINGS. The
   * order matters because the 2.2 step may itself produce that type, and the collapse must still
   * catch it.
   */
  @Override
  public Deployment.Type sanitizeType(Deployment.Type deploymentType) {
    deploymentType = deploymentTypeSanitizerV2v2.sanitizeType(deploymentType);
    //map to INCOMING for V2.1 or older
    if (deploymentType == Deployment.Type.INCOMING_MANUAL_ADMIN_SETTINGS) {
      deploymentType =  Deployment.Type.INCOMING;
    }
    return deploymentType;
  }
}
