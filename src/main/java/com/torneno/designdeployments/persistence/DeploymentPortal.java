/*
 * Mutable link between a deployment and one portal, holding the portal's identity, display data
 * and publishing status. There is no equals override, so two objects with the same portal uuid
 * stay distinct in a collection. The copy constructor and the builder copy field by field but
 * share the referenced Deployment. Note that the builder's status setter is named
 * setPortalDeploymentStatus, not setDeploymentPortalStatus.
 */
package com.torneno.designdeployments.persistence;

/**
 * A portal that a deployment publishes or unpublishes. Equality is identity: the same portal may
 * sit in one set twice with different statuses.
 */
public class DeploymentPortal {
  private Long id;
  /**
   * Back-reference to the owning deployment. Copies share this object rather than duplicating it.
   */
  private Deployment deployment;
  private String portalUuid;
  private String displayName;
  private String fullUrl;
  private DeploymentPortalStatus deploymentPortalStatus;

  public DeploymentPortal() {
  }

  /** A copy that still points at the same deployment object. */
  public DeploymentPortal(DeploymentPortal other) {
    id = other.id;
    deployment = other.deployment;
    portalUuid = other.portalUuid;
    displayName = other.displayName;
    fullUrl = other.fullUrl;
    deploymentPortalStatus = other.deploymentPortalStatus;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public Deployment getDeployment() {
    return deployment;
  }

  public void setDeployment(Deployment deployment) {
    this.deployment = deployment;
  }

  public String getPortalUuid() {
    return portalUuid;
  }

  public void setPortalUuid(String portalUuid) {
    this.portalUuid = portalUuid;
  }

  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  public String getFullUrl() {
    return fullUrl;
  }

  public void setFullUrl(String fullUrl) {
    this.fullUrl = fullUrl;
  }

  public DeploymentPortalStatus getDeploymentPortalStatus() {
    return deploymentPortalStatus;
  }

  public void setDeploymentPortalStatus(DeploymentPortalStatus deploymentPortalStatus) {
    this.deploymentPortalStatus = deploymentPortalStatus;
  }

  @Override
  public String toString() {
    // Prints only the portal uuid and the status; it never prints the deployment back-reference.
    return "DeploymentPortal[" + portalUuid + ", " + deploymentPortalStatus + "]";
  }

  public static class DeploymentPortalBuilder {
    private final DeploymentPortal p = new DeploymentPortal();

    public DeploymentPortalBuilder setId(Long id) {
      p.setId(id);
      return this;
    }

    public DeploymentPortalBuilder setDeployment(Deployment deployment) {
      p.setDeployment(deployment);
      return this;
    }

    public DeploymentPortalBuilder setPortalUuid(String portalUuid) {
      p.setPortalUuid(portalUuid);
      return this;
    }

    public DeploymentPortalBuilder setDisplayName(String displayName) {
      p.setDisplayName(displayName);
      return this;
    }

    public DeploymentPortalBuilder setFullUrl(String fullUrl) {
      p.setFullUrl(fullUrl);
      return this;
    }

    public DeploymentPortalBuilder setPortalDeploymentStatus(DeploymentPortalStatus status) {
      p.setDeploymentPortalStatus(status);
      return this;
    }

    public DeploymentPortal build() {
      // The returned portal is a new object, but its deployment field is the same reference that
      // was passed to the builder.
      return new DeploymentPortal(p);
    }
  }
}
