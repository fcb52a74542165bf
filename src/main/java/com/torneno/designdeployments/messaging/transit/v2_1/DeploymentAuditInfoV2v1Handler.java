/*
 * Encodes and decodes DeploymentAuditInfo for version 2.1 GET_AUDIT_INFO messages under tag
 * "DAI2_1". Decoding goes unchanged to the V2 handler's static mapper. Encoding first passes the
 * deployment type through the injected sanitizer and then runs the V2 list mapping with the
 * result.
 */
package com.torneno.designdeployments.messaging.transit.v2_1;

import com.torneno.designdeployments.messaging.DeploymentAuditInfo;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.messaging.transit.v2.DeploymentAuditInfoV2Handler;
import com.torneno.designdeployments.persistence.Deployment;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

/**
 * Audit info handler for version 2.1. It reuses the list mapping of {@link DeploymentAuditInfoV2Handler} but
 * sanitizes the deployment type with {@link DeploymentTypeSanitizerV2v1}.
 */
public class DeploymentAuditInfoV2v1Handler implements DeploymentVersionedHandler<DeploymentAuditInfo, List<?>> {

  private static final String DEPLOYMENT_AUDIT_INFO_V2_1_TAG = "DAI2_1";

  private final DeploymentTypeSanitizerV2v1 deploymentTypeSanitizer;

  public DeploymentAuditInfoV2v1Handler(DeploymentTypeSanitizerV2v1 deploymentTypeSanitizer) {
    this.deploymentTypeSanitizer = deploymentTypeSanitizer;
  }

  @Override
  public String getTag() {
    return DEPLOYMENT_AUDIT_INFO_V2_1_TAG;
  }

  @Override
  public String tag(DeploymentAuditInfo auditInfo) {
    return DEPLOYMENT_AUDIT_INFO_V2_1_TAG;
  }

  @Override
  public Class<?> getHandledClass() {
    return DeploymentAuditInfo.class;
  }

  @Override
  public double getVersion() {
    return V2_1;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.GET_AUDIT_INFO);
  }

  @Override
  public DeploymentAuditInfo fromRep(List<?> rep) {
    // Decoding applies no type mapping, so whatever type name the list holds goes to the V2 mapper
    // as is.
    return DeploymentAuditInfoV2Handler.mapListToAuditInfo(rep);
  }

  @Override
  public List<?> rep(DeploymentAuditInfo deploymentAuditInfo) {
    // The V2v1 sanitizer first applies the V2v2 sanitizer and then turns
    // INCOMING_MANUAL_ADMIN_SETTINGS into INCOMING. Such a deployment is therefore written with
    // the type name "INCOMING". Status is written with toString, while the type is written with
    // name().
    Deployment.Type safeDeploymentType = deploymentTypeSanitizer.sanitizeType(deploymentAuditInfo.getDeploymentType());
    return DeploymentAuditInfoV2Handler
        .mapAuditInfoToList(deploymentAuditInfo, deploymentAuditInfo.getDeploymentStatus().toString(),
            safeDeploymentType.name());
  }
}
