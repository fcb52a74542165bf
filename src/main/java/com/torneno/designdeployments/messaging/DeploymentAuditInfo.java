/*
 * Snapshot of a deployment for audit display: status, creation time, a details URL, uuid,
 * auditUuid and type. It can be filled from a Deployment, from explicit values, or field by field
 * through setters. Equals and hashCode compare all six fields.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.Deployment.Status;
import com.torneno.designdeployments.persistence.Deployment.Type;
import com.torneno.expr.server.fn.applicationdesigner.UrlEncodeUuid;

import java.util.Objects;

public class DeploymentAuditInfo {
  private Status deploymentStatus;
  /**
   * Stored as a primitive, so the Long constructor argument is unboxed (a null argument throws
   * NullPointerException) and the no-arg constructor leaves it at 0.
   */
  private long timeStamp;
  private String deploymentDetailsUrl;
  // Same as Deployment's auditUuid field
  private String auditUuid;
  private String uuid;
  private Type deploymentType;

  public DeploymentAuditInfo() {}

  public DeploymentAuditInfo(
      Status deploymentStatus,
      Long timeStamp,
      String deploymentDetailsUrl,
      String auditUuid,
      String uuid,
      Type deploymentType) {
    this.deploymentStatus = deploymentStatus;
    this.timeStamp = timeStamp;
    this.deploymentDetailsUrl = deploymentDetailsUrl;
    this.auditUuid = auditUuid;
    this.uuid = uuid;
    this.deploymentType = deploymentType;
  }

  /**
   * Copies fields from the deployment and builds the details URL from the suite base URI held by
   * the evaluation environment's settings provider.
   */
  public DeploymentAuditInfo(Deployment deployment) {
    deploymentStatus = deployment.getStatus();
    auditUuid = deployment.getAuditUuid();
    uuid = deployment.getUuid();
    // For base URI B and uuid U the result is B, then /design/deployments/, then U as encoded by
    // urlEncodeStandardUuid.
    deploymentDetailsUrl = EvaluationEnvironment.getSettingsProvider().getSuiteBaseUri() + "/design/deployments/"
        + UrlEncodeUuid.urlEncodeStandardUuid(deployment.getUuid());
    deploymentType = deployment.getType();
    timeStamp = deployment.getCreatedTs();
  }

  /**
   * True only for an OUTGOING deployment whose uuid equals its auditUuid; a null uuid, another
   * type, or a differing auditUuid gives false.
   */
  public boolean describesOriginalOutgoingDeployment(){
    return deploymentType == Deployment.Type.OUTGOING && uuid != null && uuid.equals(auditUuid);
  }

  public Status getDeploymentStatus() {
    return deploymentStatus;
  }

  /**
   * The primitive field is boxed on return, so this never returns null.
   */
  public Long getTimeStamp() {
    return timeStamp;
  }

  public String getDeploymentDetailsUrl() {
    return deploymentDetailsUrl;
  }

  public String getAuditUuid() {
    return auditUuid;
  }

  public String getUuid() { return uuid; }

  public Type getDeploymentType() { return deploymentType; }

  public void setDeploymentStatus(Status deploymentStatus) {
    this.deploymentStatus = deploymentStatus;
  }

  public void setTimeStamp(long timeStamp) {
    this.timeStamp = timeStamp;
  }

  public void setDeploymentDetailsUrl(String deploymentDetailsUrl) {
    this.deploymentDetailsUrl = deploymentDetailsUrl;
  }

  public void setAuditUuid(String auditUuid) {
    this.auditUuid = auditUuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public void setDeploymentType(Type deploymentType) {
    this.deploymentType = deploymentType;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DeploymentAuditInfo that = (DeploymentAuditInfo) o;
    // Enum fields are compared by identity and the rest with Objects.equals, so a null field
    // matches only a null field.
    return timeStamp == that.timeStamp &&
        deploymentStatus == that.deploymentStatus &&
        deploymentType == that.deploymentType &&
        Objects.equals(uuid, that.uuid) &&
        Objects.equals(deploymentDetailsUrl, that.deploymentDetailsUrl) &&
        Objects.equals(auditUuid, that.auditUuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(timeStamp, deploymentStatus, deploymentType, uuid, deploymentDetailsUrl, auditUuid);
  }
}
