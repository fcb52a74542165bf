/*
 * Mutable pair of an application uuid and its link, with equality and hashing on both fields so
 * packages can sit in sets and maps. The builder fills a private instance, and build hands back a
 * copy made by the copy constructor.
 */
package com.torneno.designdeployments.persistence;

import java.util.Objects;

/** A project-management link (URL) of one application of a deployment. */
public class DeploymentPackage {
  private String appUuid;
  private String url;

  public DeploymentPackage() {
  }

  public DeploymentPackage(DeploymentPackage other) {
    appUuid = other.appUuid;
    url = other.url;
  }

  public String getAppUuid() {
    return appUuid;
  }

  public void setAppUuid(String appUuid) {
    this.appUuid = appUuid;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof DeploymentPackage && Objects.equals(appUuid, ((DeploymentPackage) o).appUuid)
        && Objects.equals(url, ((DeploymentPackage) o).url);
  }

  @Override
  public int hashCode() {
    return Objects.hash(appUuid, url);
  }

  public static class DeploymentPackageBuilder {
    private final DeploymentPackage p = new DeploymentPackage();

    public DeploymentPackageBuilder setAppUuid(String appUuid) {
      p.setAppUuid(appUuid);
      return this;
    }

    public DeploymentPackageBuilder setUrl(String url) {
      p.setUrl(url);
      return this;
    }

    public DeploymentPackage build() {
      // Each build call returns a separate copy, so later builder setter calls never change a
      // package already built.
      return new DeploymentPackage(p);
    }
  }
}
