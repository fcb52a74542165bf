/*
 * Immutable row for the deployment history grid. The constructor copies a fixed set of fields out
 * of a Deployment, so later changes to that Deployment do not show in the row. The application
 * list and the optional review data come from the caller instead. Application is a value pair of
 * uuid and name, which lets rows be compared and collected.
 */
package com.torneno.designdeployments.persistence;

import java.util.List;
import java.util.Objects;

/** One read-only row of the deployment history grid. */
public class DeploymentHistoryView {
  private final Long id;
  private final String uuid;
  private final String name;
  private final Deployment.Type type;
  private final Deployment.Status status;
  private final Long remoteEnvId;
  private final String userUuid;
  private final List<Application> apps;
  private final Long patchDocId;
  private final long createdTsMs;
  private final Long inspectResultsWrapperDocId;
  private final String reviewerUuid;
  private final Long reviewedTsInMilliseconds;

  /** A row of the deployment; the reviewer and review time are null unless given. */
  public DeploymentHistoryView(Deployment d, List<Application> apps, String reviewerUuid, Long reviewedTsInMilliseconds) {
    this.id = d.getId();
    this.uuid = d.getUuid();
    this.name = d.getName();
    this.type = d.getType();
    this.status = d.getStatus();
    this.remoteEnvId = d.getRemoteEnvId();
    // The grid's user column is filled from the requester of the deployment, not from whoever is
    // viewing the grid.
    this.userUuid = d.getRequesterUuid();
    // The caller's list reference is kept as given, and getApps returns that same list, so changes
    // to it show in the row.
    this.apps = apps;
    this.patchDocId = d.getPatchFileDoc();
    // A missing creation time becomes 0, so the primitive getter never fails on unboxing; a
    // deployment with no createdTs reads as epoch 0.
    this.createdTsMs = d.getCreatedTs() == null ? 0L : d.getCreatedTs();
    this.inspectResultsWrapperDocId = d.getInspectResultsWrapperDocId();
    this.reviewerUuid = reviewerUuid;
    this.reviewedTsInMilliseconds = reviewedTsInMilliseconds;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public Deployment.Type getType() {
    return type;
  }

  public Deployment.Status getStatus() {
    return status;
  }

  public Long getRemoteEnvId() {
    return remoteEnvId;
  }

  /** The requester's uuid. */
  public String getUserUuid() {
    return userUuid;
  }

  public List<Application> getApps() {
    return apps;
  }

  public Long getPatchDocId() {
    return patchDocId;
  }

  public long getCreatedTsMs() {
    return createdTsMs;
  }

  public Long getInspectResultsWrapperDocId() {
    return inspectResultsWrapperDocId;
  }

  public String getReviewerUuid() {
    return reviewerUuid;
  }

  public Long getReviewedTsInMilliseconds() {
    return reviewedTsInMilliseconds;
  }

  @Override
  public String toString() {
    // Prints only uuid, name, type and status, which keeps log lines short.
    return "DeploymentHistoryView[" + uuid + ", " + name + ", " + type + ", " + status + "]";
  }

  /** An application of a history row. */
  public static class Application {
    private final String appUuid;
    private final String appName;

    public Application(String appUuid, String appName) {
      this.appUuid = appUuid;
      this.appName = appName;
    }

    public String getAppUuid() {
      return appUuid;
    }

    public String getAppName() {
      return appName;
    }

    @Override
    public boolean equals(Object o) {
      // Both uuid and name must match, so one uuid seen under two names gives two unequal
      // Applications; hashCode below uses the same pair, which keeps HashSet and HashMap use
      // consistent.
      return o instanceof Application && Objects.equals(appUuid, ((Application) o).appUuid)
          && Objects.equals(appName, ((Application) o).appName);
    }

    @Override
    public int hashCode() {
      return Objects.hash(appUuid, appName);
    }

    @Override
    public String toString() {
      return appName + " (" + appUuid + ")";
    }
  }
}
