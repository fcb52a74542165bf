/*
 * Starts the sanitizer chain. At V2_4 every deployment type, including null, is returned
 * unchanged, and the older versions' sanitizers wrap this one.
 */
package com.torneno.designdeployments.messaging.transit.v2_4;

import com.torneno.designdeployments.messaging.transit.DeploymentTypeSanitizer;
import com.torneno.designdeployments.persistence.Deployment;

public class DeploymentTypeSanitizerV2v4 implements DeploymentTypeSanitizer {

  @Override
  public Deployment.Type sanitizeType(Deployment.Type deploymentType) {
    return deploymentType;
  }
}
