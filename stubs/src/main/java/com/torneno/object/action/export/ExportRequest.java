// Host stand-in: the export engine's request of what to export (applications or a shared package, name, description).
package com.torneno.object.action.export;

import java.io.Serializable;
import java.util.Arrays;

import com.torneno.designdeployments.persistence.Deployment;

/** Kept on the REQUESTED deployment event; the deployment is not part of it and is set again when the export runs. */
public class ExportRequest implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String[] applicationUuids;
  private final String packageUuid;
  private final String name;
  private final String description;
  private final boolean fromDeploymentManager;
  private transient Deployment deployment;

  public ExportRequest(String[] applicationUuids, String packageUuid, String name, String description, boolean fromDeploymentManager) {
    this.applicationUuids = applicationUuids == null ? new String[0] : applicationUuids.clone();
    this.packageUuid = packageUuid;
    this.name = name;
    this.description = description;
    this.fromDeploymentManager = fromDeploymentManager;
  }

  /** The applications to export (empty for a shared package). */
  public String[] getApplicationUuids() {
    return applicationUuids.clone();
  }

  /** The shared package to export, null for applications. */
  public String getPackageUuid() {
    return packageUuid;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public boolean isFromDeploymentManager() {
    return fromDeploymentManager;
  }

  public Deployment getDeployment() {
    return deployment;
  }

  public void setDeployment(Deployment deployment) {
    this.deployment = deployment;
  }

  @Override
  public String toString() {
    return "ExportRequest[apps=" + Arrays.toString(applicationUuids) + ", package=" + packageUuid + ", name=" + name + "]";
  }
}
