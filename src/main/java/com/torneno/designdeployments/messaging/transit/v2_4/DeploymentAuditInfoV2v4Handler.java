/*
 * Serializes audit info for receivers of the V2_4 protocol under the tag DAI2_4, using the list
 * layout and mappers of DeploymentAuditInfoV2Handler. Its sanitizer returns every type unchanged,
 * so rep writes the deployment type name as it is, together with the status string. fromRep
 * decodes the list through the shared mapper.
 */
package com.torneno.designdeployments.messaging.transit.v2_4;

import com.torneno.designdeployments.messaging.DeploymentAuditInfo;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.messaging.transit.v2.DeploymentAuditInfoV2Handler;
import com.torneno.designdeployments.persistence.Deployment;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public class DeploymentAuditInfoV2v4Handler implements DeploymentVersionedHandler<DeploymentAuditInfo, List<?>> {

  private final static String DEPLOYMENT_AUDIT_INFO_V2_4_TAG = "DAI2_4";
  /**
   * Set by the v2_4 Spring config; at this version it returns the type unchanged.
   */
  private DeploymentTypeSanitizerV2v4 deploymentTypeSanitizer;

  public DeploymentAuditInfoV2v4Handler(DeploymentTypeSanitizerV2v4 deploymentTypeSanitizer) {
    this.deploymentTypeSanitizer = deploymentTypeSanitizer;
  }

  @Override
  public String getTag() {
    return DEPLOYMENT_AUDIT_INFO_V2_4_TAG;
  }

  @Override
  public String tag(DeploymentAuditInfo o) {
    return DEPLOYMENT_AUDIT_INFO_V2_4_TAG;
  }

  @Override
  public Class<?> getHandledClass() {
    return DeploymentAuditInfo.class;
  }

  @Override
  public double getVersion() {
    return V2_4;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.GET_AUDIT_INFO);
  }

  @Override
  public DeploymentAuditInfo fromRep(List<?> list) {
    return DeploymentAuditInfoV2Handler.mapListToAuditInfo(list);
  }

  @Override
  public List<?> rep(DeploymentAuditInfo deploymentAuditInfo) {
    Deployment.Type safeType = deploymentTypeSanitizer.sanitizeType(deploymentAuditInfo.getDeploymentType());
    // Both the status and the type must be non-null, because toString() and name() are called on
    // them directly.
    return DeploymentAuditInfoV2Handler.mapAuditInfoToList(deploymentAuditInfo, deploymentAuditInfo.getDeploymentStatus().toString(), safeType.name());
  }
}
