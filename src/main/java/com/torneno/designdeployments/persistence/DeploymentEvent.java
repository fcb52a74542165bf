package com.torneno.designdeployments.persistence;

import java.util.List;
import java.util.Locale;

import com.torneno.applications.ImportDetails;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.object.action.export.ExportDetails;
import com.torneno.object.action.export.ExportRequest;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

/**
 * One step of a deployment's pipeline (REQUESTED, REVIEWED, ...) and how it stands. The version
 * id is the deployment's pipeline version, which decides the event actions that follow.
 */
public class DeploymentEvent {

  public enum EventName {
    REQUESTED, REVIEWED, PLUGIN_INSTALLED, DATABASE_UPDATED, IMPORTED, PORTAL_PUBLISHED, FINISHED, EXPORTED, STATUS_QUEUED
  }

  public enum EventStatus {
    AVAILABLE, SUCCESSFUL, SKIPPED, FAILED, REJECTED
  }

  private Long id;
  private EventName name;
  private EventStatus status;
  private Integer versionId;
  private String errorCode;
  private String description;
  private Long timestamp;
  private String eventPerformerUuid;
  private Deployment deployment;
  private ImportDetails importDetails;
  private ExportDetails exportDetails;
  private ExportRequest exportRequest;

  public DeploymentEvent() {
  }

  /** A copy of every field (the deployment object is shared). */
  public DeploymentEvent(DeploymentEvent other) {
    id = other.id;
    name = other.name;
    status = other.status;
    versionId = other.versionId;
    errorCode = other.errorCode;
    description = other.description;
    timestamp = other.timestamp;
    eventPerformerUuid = other.eventPerformerUuid;
    deployment = other.deployment;
    importDetails = other.importDetails;
    exportDetails = other.exportDetails;
    exportRequest = other.exportRequest;
  }

  /** A builder of an AVAILABLE event of the deployment, timestamped now. */
  public static DeploymentEventBuilder availableEventBuilder(EventName name, Deployment deployment) {
    return new DeploymentEventBuilder().setName(name).setStatus(EventStatus.AVAILABLE).setDeployment(deployment)
        .setTimestamp(System.currentTimeMillis());
  }

  /** A builder of a SUCCESSFUL event of the deployment, timestamped now. */
  public static DeploymentEventBuilder successEventBuilder(EventName name, Deployment deployment) {
    return new DeploymentEventBuilder().setName(name).setStatus(EventStatus.SUCCESSFUL).setDeployment(deployment)
        .setTimestamp(System.currentTimeMillis());
  }

  /** A builder of a FAILED event (no deployment yet) with the code and its US-English text, timestamped now. */
  public static DeploymentEventBuilder failedEventBuilder(EventName name, ErrorCode errorCode) {
    return new DeploymentEventBuilder().setName(name).setStatus(EventStatus.FAILED).setErrorCode(errorCode.toString())
        .setDescription(errorCode.getMessage(new LocaleFormatter(Locale.US))).setTimestamp(System.currentTimeMillis());
  }

  /** The key of the status's display text in the design-deployments resource bundle. */
  public static String getInternationalizedStatusKey(EventStatus status) {
    return "deploymentEvent.status." + status.name().toLowerCase(Locale.ROOT);
  }

  /**
   * The status this event gives its deployment: FAILED or REJECTED with the event; COMPLETED when
   * the pipeline finished (FAILED or REJECTED instead when a stored event of the deployment was,
   * REVERTED or REVERTED_WITH_ERRORS when its import was rolled back, as the rollback went);
   * PENDING_REVIEW while a review waits; the deployment's own status while it is being requested;
   * IN_PROGRESS otherwise.
   */
  public Deployment.Status calculateDeploymentStatus(Deployment deployment, DeploymentService deploymentService) {
    if (status == EventStatus.FAILED) {
      return Deployment.Status.FAILED;
    }
    if (status == EventStatus.REJECTED) {
      return Deployment.Status.REJECTED;
    }
    if (name == EventName.FINISHED) {
      if (status == EventStatus.AVAILABLE) {
        return Deployment.Status.IN_PROGRESS;
      }
      List<DeploymentEvent> events = deployment.getId() == null ? List.of() : deploymentService.getDeploymentEventsById(deployment.getId());
      if (events.stream().anyMatch(e -> e.getStatus() == EventStatus.FAILED && !e.getName().equals(EventName.STATUS_QUEUED))) {
        return Deployment.Status.FAILED;
      }
      if (events.stream().anyMatch(e -> e.getStatus() == EventStatus.REJECTED)) {
        return Deployment.Status.REJECTED;
      }
      ImportDetails rolledBack = events.stream().filter(e -> e.getName() == EventName.IMPORTED).map(DeploymentEvent::getImportDetails)
          .filter(d -> d != null && d.isRolledBack()).findFirst().orElse(null);
      if (rolledBack == null) {
        return Deployment.Status.COMPLETED;
      }
      // Missing rollback details count as a rollback with errors.
      ImportDetails rollback = rolledBack.getRollbackImportDetails();
      return rollback != null && rollback.getState() == ImportDetails.State.Success ? Deployment.Status.REVERTED
          : Deployment.Status.REVERTED_WITH_ERRORS;
    }
    if (name == EventName.REVIEWED && status == EventStatus.AVAILABLE) {
      return Deployment.Status.PENDING_REVIEW;
    }
    if (name == EventName.REQUESTED && deployment.getStatus() != null) {
      return deployment.getStatus();
    }
    return Deployment.Status.IN_PROGRESS;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public EventName getName() {
    return name;
  }

  public void setName(EventName name) {
    this.name = name;
  }

  public EventStatus getStatus() {
    return status;
  }

  public void setStatus(EventStatus status) {
    this.status = status;
  }

  /** The pipeline version of the deployment the event belongs to. */
  public Integer getVersionId() {
    return versionId;
  }

  public void setVersionId(Integer versionId) {
    this.versionId = versionId;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public void setErrorCode(String errorCode) {
    this.errorCode = errorCode;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  /** When the event happened, in epoch milliseconds. */
  public Long getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(Long timestamp) {
    this.timestamp = timestamp;
  }

  public String getEventPerformerUuid() {
    return eventPerformerUuid;
  }

  public void setEventPerformerUuid(String eventPerformerUuid) {
    this.eventPerformerUuid = eventPerformerUuid;
  }

  public Deployment getDeployment() {
    return deployment;
  }

  public void setDeployment(Deployment deployment) {
    this.deployment = deployment;
  }

  /** Counts and state of the import; set on a successful IMPORTED event. */
  public ImportDetails getImportDetails() {
    return importDetails;
  }

  public void setImportDetails(ImportDetails importDetails) {
    this.importDetails = importDetails;
  }

  /** Counts of the export; set on a successful EXPORTED event. */
  public ExportDetails getExportDetails() {
    return exportDetails;
  }

  public void setExportDetails(ExportDetails exportDetails) {
    this.exportDetails = exportDetails;
  }

  /** What to export; stored on the REQUESTED event of an export. */
  public ExportRequest getExportRequest() {
    return exportRequest;
  }

  public void setExportRequest(ExportRequest exportRequest) {
    this.exportRequest = exportRequest;
  }

  @Override
  public String toString() {
    return "DeploymentEvent[id=" + id + ", name=" + name + ", status=" + status + ", versionId=" + versionId
        + ", errorCode=" + errorCode + ", deployment=" + (deployment == null ? null : deployment.getUuid()) + "]";
  }

  public static class DeploymentEventBuilder {
    private final DeploymentEvent e = new DeploymentEvent();

    public DeploymentEventBuilder setName(EventName name) {
      e.setName(name);
      return this;
    }

    public DeploymentEventBuilder setStatus(EventStatus status) {
      e.setStatus(status);
      return this;
    }

    public DeploymentEventBuilder setDeployment(Deployment deployment) {
      e.setDeployment(deployment);
      return this;
    }

    public DeploymentEventBuilder setEventPerformerUuid(String eventPerformerUuid) {
      e.setEventPerformerUuid(eventPerformerUuid);
      return this;
    }

    public DeploymentEventBuilder setErrorCode(String errorCode) {
      e.setErrorCode(errorCode);
      return this;
    }

    public DeploymentEventBuilder setDescription(String description) {
      e.setDescription(description);
      return this;
    }

    public DeploymentEventBuilder setTimestamp(Long timestamp) {
      e.setTimestamp(timestamp);
      return this;
    }

    /**
     * The event. With a deployment, it takes the deployment's pipeline version id and, unless one
     * was given, the current time; with nothing set every field is null.
     */
    public DeploymentEvent build() {
      DeploymentEvent built = new DeploymentEvent(e);
      if (built.deployment != null) {
        built.versionId = built.deployment.getVersionId();
        if (built.timestamp == null) {
          built.timestamp = System.currentTimeMillis();
        }
      }
      return built;
    }
  }
}
