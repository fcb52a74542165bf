/*
 * Serializes audit info for receivers of the V2_3 protocol under the tag DAI2_3, using the same
 * list layout as DeploymentAuditInfoV2Handler. rep passes the deployment type through the V2_3
 * sanitizer, which first calls the V2_4 one. It then gives the sanitized type name and the status
 * string to the shared mapper. fromRep decodes through the shared mapper and applies no type
 * mapping.
 */
package com.torneno.designdeployments.messaging.transit.v2_3;

import com.torneno.designdeployments.messaging.DeploymentAuditInfo;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.messaging.transit.v2.DeploymentAuditInfoV2Handler;
import com.torneno.designdeployments.persistence.Deployment;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * Writes the same external format as DeploymentAuditInfoV2Handler, but type is sanitized so that
 * receivers of this version do not see any newer types
 */
public class DeploymentAuditInfoV2v3Handler implements DeploymentVersionedHandler<DeploymentAuditInfo, List<?>> {

  private final static String DEPLOYMENT_AUDIT_INFO_V2_3_TAG = "DAI2_3";
  /**
   * Set once through the constructor by the v2_3 Spring config.
   */
  private final DeploymentTypeSanitizerV2v3 deploymentTypeSanitizer;

  public DeploymentAuditInfoV2v3Handler(DeploymentTypeSanitizerV2v3 deploymentTypeSanitizer) {
    this.deploymentTypeSanitizer = deploymentTypeSanitizer;
  }

  @Override
  public String getTag() {
    return DEPLOYMENT_AUDIT_INFO_V2_3_TAG;
  }

  @Override
  public String tag(DeploymentAuditInfo o) {
    return DEPLOYMENT_AUDIT_INFO_V2_3_TAG;
  }

  @Override
  public Class<?> getHandledClass() {
    return DeploymentAuditInfo.class;
  }

  @Override
  public double getVersion() {
    return V2_3;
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
    // For example, OUTGOING_MANUAL_ADMIN_SETTINGS is written as OUTGOING_MANUAL, while
    // OUTGOING_FROM_EXTERNAL_SYSTEM goes out unchanged at this version. A null type or status
    // throws a NullPointerException on the next line.
    Deployment.Type safeType = deploymentTypeSanitizer.sanitizeType(deploymentAuditInfo.getDeploymentType());
    return DeploymentAuditInfoV2Handler.mapAuditInfoToList(deploymentAuditInfo, deploymentAuditInfo.getDeploymentStatus().toString(), safeType.name());
  }
}
