/*
 * Represents one application attached to a deployment, with value equality over its uuid, name and
 * target flag. The copy constructor backs both the builder's build and Deployment's copy.
 * buildDeploymentApp wraps a single built instance in an insertion-ordered set of the kind
 * Deployment keeps.
 */
package com.torneno.designdeployments.persistence;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * An application that a deployment carries. Equal when uuid, name and target flag are equal (the
 * row id and the started process instance do not count).
 */
public class DeploymentApp {
  private Long id;
  private String appUuid;
  private String appName;
  /**
   * Marks the application the deployment targets; because it takes part in equals, the same app as
   * a target and as a non-target forms two distinct set entries.
   */
  private boolean targetApplication;
  private Long processInstanceId;

  public DeploymentApp() {
  }

  /**
   * Copies every field, including id and process instance, so the copy is equal to its source and
   * carries the same row id.
   */
  public DeploymentApp(DeploymentApp other) {
    id = other.id;
    appUuid = other.appUuid;
    appName = other.appName;
    targetApplication = other.targetApplication;
    processInstanceId = other.processInstanceId;
  }

  /** One application as a set; empty when the uuid is blank (no application given). */
  public static Set<DeploymentApp> buildDeploymentApp(String appName, String appUuid, boolean isTargetApplication) {
    Set<DeploymentApp> apps = new LinkedHashSet<>();
    // isNotBlank rejects null, empty and whitespace-only uuids; the name is not checked, so a null
    // name with a valid uuid still yields one app.
    if (StringUtils.isNotBlank(appUuid)) {
      apps.add(new DeploymentAppBuilder().setAppName(appName).setAppUuid(appUuid).setTargetApplication(isTargetApplication).build());
    }
    return apps;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getAppUuid() {
    return appUuid;
  }

  public void setAppUuid(String appUuid) {
    this.appUuid = appUuid;
  }

  public String getAppName() {
    return appName;
  }

  public void setAppName(String appName) {
    this.appName = appName;
  }

  public boolean isTargetApplication() {
    return targetApplication;
  }

  public void setTargetApplication(boolean targetApplication) {
    this.targetApplication = targetApplication;
  }

  /** The post-deployment process started for this application, or null. */
  public Long getProcessInstanceId() {
    return processInstanceId;
  }

  public void setProcessInstanceId(Long processInstanceId) {
    this.processInstanceId = processInstanceId;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof DeploymentApp)) {
      return false;
    }
    DeploymentApp other = (DeploymentApp) o;
    // Because id and processInstanceId are left out, setting either of them after an app is in a
    // set does not change its hash or its place in the set.
    return targetApplication == other.targetApplication && Objects.equals(appUuid, other.appUuid)
        && Objects.equals(appName, other.appName);
  }

  @Override
  public int hashCode() {
    return Objects.hash(appUuid, appName, targetApplication);
  }

  @Override
  public String toString() {
    // Leaves out the target flag, so two unequal apps can print the same text.
    return "DeploymentApp[" + appUuid + ", " + appName + "]";
  }

  public static class DeploymentAppBuilder {
    private final DeploymentApp app = new DeploymentApp();

    public DeploymentAppBuilder setAppUuid(String appUuid) {
      app.setAppUuid(appUuid);
      return this;
    }

    public DeploymentAppBuilder setAppName(String appName) {
      app.setAppName(appName);
      return this;
    }

    public DeploymentAppBuilder setTargetApplication(boolean targetApplication) {
      app.setTargetApplication(targetApplication);
      return this;
    }

    public DeploymentApp build() {
      // Returns a copy, so the builder can keep being changed without touching apps already built.
      return new DeploymentApp(app);
    }
  }
}
