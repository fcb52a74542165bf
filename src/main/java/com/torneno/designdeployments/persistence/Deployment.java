/*
 * Models one deployment as a mutable record of ids, document references, type and status, plus
 * insertion-ordered sets of child rows: database scripts, applications, plug-ins, packages and
 * portals. The nested Type enum derives its direction, manual, external and admin-only flags from
 * each constant's name. Status carries a terminal check and a fallback chain for environments that
 * know fewer statuses. Which document holds the admin settings depends on the type, and one
 * private rule serves both a Deployment and any object exposing the adapter interface. The copy
 * constructor and the builder produce detached instances; collection setters copy their argument,
 * while collection getters hand out the live sets.
 */
package com.torneno.designdeployments.persistence;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

import com.torneno.common.AppianVersion;
import com.torneno.ix.transaction.ImportRollbackType;
import com.torneno.object.action.export.ExportRequest;

/**
 * A deployment: a package of design objects (and optionally admin settings, database scripts and
 * plug-ins) sent from one environment to another, or imported/exported manually or by an external
 * system. The collections are never null (portals excepted, which may be set to null).
 */
public class Deployment {
  /** Remote environment id of a deployment made on this environment's own screens. */
  public static final Long LOCAL_ENVIRONMENT_ID = -1L;
  /** Remote environment id of a deployment made from this environment's admin console. */
  public static final Long LOCAL_ENVIRONMENT_ADMIN_CONSOLE_ID = -2L;
  /** Remote environment id of a deployment requested by an external system through the API. */
  public static final Long EXTERNAL_SYSTEM_ID = -3L;

  /**
   * Every predicate below tests the text of the constant's name, so renaming or adding a constant
   * changes its answers. For example, INCOMING_MANUAL_ADMIN_SETTINGS is incoming, manual and
   * admin-only, while plain INCOMING is neither manual nor external.
   */
  public enum Type {
    INCOMING, INCOMING_FROM_EXTERNAL_SYSTEM, INCOMING_MANUAL, INCOMING_MANUAL_ADMIN_SETTINGS,
    OUTGOING, OUTGOING_FROM_EXTERNAL_SYSTEM, OUTGOING_MANUAL, OUTGOING_MANUAL_ADMIN_SETTINGS;

    /** Received by this environment (from another environment, an external system or an upload). */
    public boolean isIncoming() {
      // The prefix test matches the four INCOMING constants, and the prefixes differ, so no
      // constant is both incoming and outgoing.
      return name().startsWith("INCOMING");
    }

    public boolean isOutgoing() {
      // The four OUTGOING constants match, so isIncoming and isOutgoing together cover every
      // constant.
      return name().startsWith("OUTGOING");
    }

    /** Made by hand on one environment (import or export), not sent between environments. */
    public boolean isManual() {
      // The test is "contains", not "ends with", so both X_MANUAL and X_MANUAL_ADMIN_SETTINGS
      // count: four constants in all.
      return name().contains("_MANUAL");
    }

    /** Requested by an external system through the deployment API. */
    public boolean isExternal() {
      // Only INCOMING_FROM_EXTERNAL_SYSTEM and OUTGOING_FROM_EXTERNAL_SYSTEM end this way.
      return name().endsWith("_FROM_EXTERNAL_SYSTEM");
    }

    /** A manual deployment of admin console settings only, without a design-object package. */
    public boolean isManualAdminWithoutPackage() {
      // True for the two MANUAL_ADMIN_SETTINGS constants, and each of them also satisfies
      // isManual, since the name contains "_MANUAL".
      return name().endsWith("_MANUAL_ADMIN_SETTINGS");
    }
  }

  /**
   * Each constant names the status it falls back to and the version string it appeared in. The six
   * base statuses have no fallback, so following getFallbackStatus from REVERTED_WITH_ERRORS gives
   * REVERTED, then FAILED, then null.
   */
  public enum Status {
    PENDING_REVIEW(null, "19.2"), IN_PROGRESS(null, "19.2"), REJECTED(null, "19.2"), FAILED(null, "19.2"),
    /**
     * A fallback must be a constant declared earlier in the list, because an enum constant's
     * arguments cannot refer forward to a constant not yet declared.
     */
    COMPLETED(null, "19.2"), UNAVAILABLE(null, "19.2"), REVERTED(FAILED, "23.2"), REVERTED_WITH_ERRORS(REVERTED, "23.3");

    private final Status fallbackStatus;
    private final String introducedVersion;

    Status(Status fallbackStatus, String introducedVersion) {
      this.fallbackStatus = fallbackStatus;
      this.introducedVersion = introducedVersion;
    }

    /** A deployment in this status will not change any more. */
    public boolean isTerminal() {
      // Only these three statuses can still change; REJECTED, FAILED, COMPLETED and both REVERTED
      // kinds are all final.
      return this != PENDING_REVIEW && this != IN_PROGRESS && this != UNAVAILABLE;
    }

    /** The older status an environment that predates this one is told instead; null for a base status. */
    public Status getFallbackStatus() {
      return fallbackStatus;
    }

    /** The first platform version that knows this status. */
    public AppianVersion getIntroducedAppianVersion() {
      // A fresh version object is built from the stored string on each call, so no instance is
      // shared between callers.
      return new AppianVersion(introducedVersion);
    }
  }

  /** The fields that decide which document holds a deployment's admin console settings. */
  public interface DeploymentAdapterForAdminSettings {
    /**
     * Code that holds only these three values, not a whole Deployment, can use the same
     * admin-settings rule through this interface.
     */
    Type getType();

    Long getPatchFileDoc();

    Long getSecondaryPatchFileDoc();
  }

  /**
   * The admin-settings document: the package document itself for a settings-only manual
   * deployment, otherwise the secondary package document (null when there is none).
   */
  public static Long getAdminSettingsDocIdStatically(DeploymentAdapterForAdminSettings deployment) {
    // Delegates to the same private rule as getAdminSettingsDocId, so the static path and the
    // instance path give the same answer for the same type and document ids.
    return adminSettingsDocId(deployment.getType(), deployment.getPatchFileDoc(), deployment.getSecondaryPatchFileDoc());
  }

  private static Long adminSettingsDocId(Type type, Long patchFileDoc, Long secondaryPatchFileDoc) {
    // A null type falls through to the secondary document. Example: type
    // OUTGOING_MANUAL_ADMIN_SETTINGS with patch 10 and secondary 20 gives 10; type INCOMING with
    // the same ids gives 20; INCOMING with a null secondary gives null.
    return type != null && type.isManualAdminWithoutPackage() ? patchFileDoc : secondaryPatchFileDoc;
  }

  /**
   * Row id; the copy constructor carries it over, so a copy keeps the same id as its source.
   */
  private Long id;
  private String uuid;
  private String auditUuid;
  private String name;
  private String description;
  /**
   * May be null; isOutgoing and the admin-settings rule both treat a null type as a plain type
   * without admin-only behaviour.
   */
  private Type type;
  private Status status;
  private Long remoteEnvId;
  private String requesterUuid;
  private Integer versionId;
  private Long createdTs;
  /**
   * Document id of the package; for a settings-only manual type it is also the admin-settings
   * document.
   */
  private Long patchFileDoc;
  /**
   * Second package document; for every type other than the two settings-only ones it holds the
   * admin settings, when it is set.
   */
  private Long secondaryPatchFileDoc;
  private Long envConfigDoc;
  private Long icfTemplateRefId;
  private Long deploymentLogDocId;
  private Long exportLogDocId;
  private Long pluginJarsDocId;
  private Long inspectResultsWrapperDocId;
  private Long backupZipDocId;
  private Long secondaryBackupZipDocId;
  private Long backupIcfDocId;
  private String reusedDeploymentUuid;
  /**
   * Boxed, so it can be null as well as true or false, unlike the two primitive flags below.
   */
  private Boolean hasExportErrors;
  /**
   * Primitive flags default to false and can never be null.
   */
  private boolean backupSaved;
  private boolean failFast;
  private ImportRollbackType importRollbackType;
  /**
   * The transient modifier keeps this out of Java serialisation, so a deserialised Deployment has
   * a null export request.
   */
  private transient ExportRequest exportRequest;
  /**
   * LinkedHashSet keeps rows in the order they were added and drops an element equal, by its
   * type's equals, to one already present.
   */
  private Set<DeploymentDbScript> deploymentDbScripts = new LinkedHashSet<>();
  private Set<DeploymentApp> deploymentApps = new LinkedHashSet<>();
  private Set<DeploymentPlugin> deploymentPlugins = new LinkedHashSet<>();
  private Set<DeploymentPackage> packages = new LinkedHashSet<>();
  private Set<DeploymentPortal> deploymentPortals = new LinkedHashSet<>();

  /**
   * Leaves every reference field null, both flags false and the child sets empty; the builder
   * starts from this state.
   */
  public Deployment() {
  }

  /** A detached copy: same values, copies of the child rows (portals point at the copy). */
  public Deployment(Deployment other) {
    // Scalars and references are assigned, not cloned, so the source and the copy share objects
    // such as the export request.
    id = other.id;
    uuid = other.uuid;
    auditUuid = other.auditUuid;
    name = other.name;
    description = other.description;
    type = other.type;
    status = other.status;
    remoteEnvId = other.remoteEnvId;
    requesterUuid = other.requesterUuid;
    versionId = other.versionId;
    createdTs = other.createdTs;
    patchFileDoc = other.patchFileDoc;
    secondaryPatchFileDoc = other.secondaryPatchFileDoc;
    envConfigDoc = other.envConfigDoc;
    icfTemplateRefId = other.icfTemplateRefId;
    deploymentLogDocId = other.deploymentLogDocId;
    exportLogDocId = other.exportLogDocId;
    pluginJarsDocId = other.pluginJarsDocId;
    inspectResultsWrapperDocId = other.inspectResultsWrapperDocId;
    backupZipDocId = other.backupZipDocId;
    secondaryBackupZipDocId = other.secondaryBackupZipDocId;
    backupIcfDocId = other.backupIcfDocId;
    reusedDeploymentUuid = other.reusedDeploymentUuid;
    hasExportErrors = other.hasExportErrors;
    backupSaved = other.backupSaved;
    failFast = other.failFast;
    importRollbackType = other.importRollbackType;
    exportRequest = other.exportRequest;
    // Each child set is rebuilt element by element with its type's copy constructor into a new
    // LinkedHashSet, keeping the source order. This relies on the source's sets being non-null,
    // which the collection setters ensure.
    deploymentDbScripts = other.deploymentDbScripts.stream().map(DeploymentDbScript::new).collect(toSet());
    deploymentApps = other.deploymentApps.stream().map(DeploymentApp::new).collect(toSet());
    deploymentPlugins = other.deploymentPlugins.stream().map(DeploymentPlugin::new).collect(toSet());
    packages = other.packages.stream().map(DeploymentPackage::new).collect(toSet());
    // Portals alone keep a null source as null, so the copy preserves the difference between
    // having no portal set and having an empty one.
    if (other.deploymentPortals == null) {
      deploymentPortals = null;
    } else {
      deploymentPortals = new LinkedHashSet<>();
      for (DeploymentPortal portal : other.deploymentPortals) {
        DeploymentPortal copy = new DeploymentPortal(portal);
        // Re-pointing each copied portal at this instance means the copy's portals do not refer
        // back to the source deployment.
        copy.setDeployment(this);
        deploymentPortals.add(copy);
      }
    }
  }

  /**
   * Collects into a LinkedHashSet so copies and uuid sets keep encounter order, which
   * Collectors.toSet does not promise.
   */
  private static <T> java.util.stream.Collector<T,?,Set<T>> toSet() {
    return Collectors.toCollection(LinkedHashSet::new);
  }

  private static <T> Set<T> copyOf(Set<T> set) {
    // The collection setters use this, so a null argument becomes an empty set and later changes
    // to the caller's set do not reach the deployment.
    return set == null ? new LinkedHashSet<>() : new LinkedHashSet<>(set);
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getAuditUuid() {
    return auditUuid;
  }

  public void setAuditUuid(String auditUuid) {
    this.auditUuid = auditUuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Type getType() {
    return type;
  }

  public void setType(Type type) {
    this.type = type;
  }

  public Status getStatus() {
    return status;
  }

  public void setStatus(Status status) {
    this.status = status;
  }

  public Long getRemoteEnvId() {
    return remoteEnvId;
  }

  public void setRemoteEnvId(Long remoteEnvId) {
    this.remoteEnvId = remoteEnvId;
  }

  public String getRequesterUuid() {
    return requesterUuid;
  }

  public void setRequesterUuid(String requesterUuid) {
    this.requesterUuid = requesterUuid;
  }

  /** The pipeline version the deployment runs with (decides the chain of event actions). */
  public Integer getVersionId() {
    return versionId;
  }

  public void setVersionId(Integer versionId) {
    this.versionId = versionId;
  }

  /** Creation time in epoch milliseconds; set when the deployment is created. */
  public Long getCreatedTs() {
    return createdTs;
  }

  public void setCreatedTs(Long createdTs) {
    this.createdTs = createdTs;
  }

  public Long getPatchFileDoc() {
    return patchFileDoc;
  }

  public void setPatchFileDoc(Long patchFileDoc) {
    this.patchFileDoc = patchFileDoc;
  }

  public Long getSecondaryPatchFileDoc() {
    return secondaryPatchFileDoc;
  }

  public void setSecondaryPatchFileDoc(Long secondaryPatchFileDoc) {
    this.secondaryPatchFileDoc = secondaryPatchFileDoc;
  }

  /**
   * Example: type INCOMING_MANUAL_ADMIN_SETTINGS with patchFileDoc 7 returns 7 even when
   * secondaryPatchFileDoc is also set.
   */
  public Long getAdminSettingsDocId() {
    return adminSettingsDocId(type, patchFileDoc, secondaryPatchFileDoc);
  }

  public boolean hasAdminSettings() {
    // False whenever the chosen document id is null, for example an OUTGOING deployment with no
    // secondary package document.
    return getAdminSettingsDocId() != null;
  }

  public Long getEnvConfigDoc() {
    return envConfigDoc;
  }

  public void setEnvConfigDoc(Long envConfigDoc) {
    this.envConfigDoc = envConfigDoc;
  }

  public Long getIcfTemplateRefId() {
    return icfTemplateRefId;
  }

  public void setIcfTemplateRefId(Long icfTemplateRefId) {
    this.icfTemplateRefId = icfTemplateRefId;
  }

  public Long getDeploymentLogDocId() {
    return deploymentLogDocId;
  }

  public void setDeploymentLogDocId(Long deploymentLogDocId) {
    this.deploymentLogDocId = deploymentLogDocId;
  }

  public Long getExportLogDocId() {
    return exportLogDocId;
  }

  public void setExportLogDocId(Long exportLogDocId) {
    this.exportLogDocId = exportLogDocId;
  }

  public Long getPluginJarsDocId() {
    return pluginJarsDocId;
  }

  public void setPluginJarsDocId(Long pluginJarsDocId) {
    this.pluginJarsDocId = pluginJarsDocId;
  }

  public Long getInspectResultsWrapperDocId() {
    return inspectResultsWrapperDocId;
  }

  public void setInspectResultsWrapperDocId(Long inspectResultsWrapperDocId) {
    this.inspectResultsWrapperDocId = inspectResultsWrapperDocId;
  }

  public Long getBackupZipDocId() {
    return backupZipDocId;
  }

  public void setBackupZipDocId(Long backupZipDocId) {
    this.backupZipDocId = backupZipDocId;
  }

  public Long getSecondaryBackupZipDocId() {
    return secondaryBackupZipDocId;
  }

  public void setSecondaryBackupZipDocId(Long secondaryBackupZipDocId) {
    this.secondaryBackupZipDocId = secondaryBackupZipDocId;
  }

  public Long getBackupIcfDocId() {
    return backupIcfDocId;
  }

  public void setBackupIcfDocId(Long backupIcfDocId) {
    this.backupIcfDocId = backupIcfDocId;
  }

  public String getReusedDeploymentUuid() {
    return reusedDeploymentUuid;
  }

  public void setReusedDeploymentUuid(String reusedDeploymentUuid) {
    this.reusedDeploymentUuid = reusedDeploymentUuid;
  }

  public Boolean getHasExportErrors() {
    return hasExportErrors;
  }

  public void setHasExportErrors(Boolean hasExportErrors) {
    this.hasExportErrors = hasExportErrors;
  }

  public boolean isBackupSaved() {
    return backupSaved;
  }

  public void setBackupSaved(boolean backupSaved) {
    this.backupSaved = backupSaved;
  }

  public boolean isFailFast() {
    return failFast;
  }

  public void setFailFast(boolean failFast) {
    this.failFast = failFast;
  }

  public ImportRollbackType getImportRollbackType() {
    return importRollbackType;
  }

  public void setImportRollbackType(ImportRollbackType importRollbackType) {
    this.importRollbackType = importRollbackType;
  }

  /** Held only in memory while the deployment is being exported; not stored. */
  public ExportRequest getExportRequest() {
    return exportRequest;
  }

  public void setExportRequest(ExportRequest exportRequest) {
    this.exportRequest = exportRequest;
  }

  /**
   * Returns the live set, so adding or removing through it changes this deployment, unlike handing
   * a set to the setter.
   */
  public Set<DeploymentDbScript> getDeploymentDbScripts() {
    return deploymentDbScripts;
  }

  public void setDeploymentDbScripts(Set<DeploymentDbScript> deploymentDbScripts) {
    // Stores a copy, so the caller's set stays its own; a null argument becomes an empty set.
    this.deploymentDbScripts = copyOf(deploymentDbScripts);
  }

  public Set<DeploymentApp> getDeploymentApps() {
    return deploymentApps;
  }

  public void setDeploymentApps(Set<DeploymentApp> deploymentApps) {
    this.deploymentApps = copyOf(deploymentApps);
  }

  public Set<DeploymentPlugin> getDeploymentPlugins() {
    // Live set, as with the other collection getters.
    return deploymentPlugins;
  }

  public void setDeploymentPlugins(Set<DeploymentPlugin> deploymentPlugins) {
    this.deploymentPlugins = copyOf(deploymentPlugins);
  }

  public Set<DeploymentPackage> getPackages() {
    // Live set; callers that change it change this deployment.
    return packages;
  }

  public void setPackages(Set<DeploymentPackage> packages) {
    this.packages = copyOf(packages);
  }

  public Set<DeploymentPortal> getDeploymentPortals() {
    return deploymentPortals;
  }

  public void setDeploymentPortals(Set<DeploymentPortal> deploymentPortals) {
    // Unlike the other collection setters, null is kept as null here; getDeploymentPortalsAsUuids
    // then reports no portals.
    this.deploymentPortals = deploymentPortals == null ? null : new LinkedHashSet<>(deploymentPortals);
  }

  /** The uuids of the deployment's portals (empty when it has none). */
  public Set<String> getDeploymentPortalsAsUuids() {
    // For a null set an immutable empty set comes back. Otherwise the result is a new mutable set
    // in portal order, where portals that share a uuid collapse into one entry.
    if (deploymentPortals == null) {
      return Collections.emptySet();
    }
    return deploymentPortals.stream().map(DeploymentPortal::getPortalUuid).collect(toSet());
  }

  public boolean isOutgoing() {
    // A null type counts as not outgoing.
    return type != null && type.isOutgoing();
  }

  public boolean isComplete() {
    // Only COMPLETED counts; REVERTED, REVERTED_WITH_ERRORS and the other terminal statuses return
    // false.
    return status == Status.COMPLETED;
  }

  @Override
  public String toString() {
    // Lists only identifying and state fields; document ids and child rows are left out.
    return "Deployment[id=" + id + ", uuid=" + uuid + ", name=" + name + ", type=" + type + ", status=" + status
        + ", remoteEnvId=" + remoteEnvId + ", versionId=" + versionId + "]";
  }

  /**
   * Fills a private Deployment through its own setters, so collection arguments are copied and
   * null sets become empty, just as with direct setter calls.
   */
  public static class DeploymentBuilder {
    private final Deployment d = new Deployment();

    public DeploymentBuilder setId(Long id) {
      d.setId(id);
      return this;
    }

    public DeploymentBuilder setUuid(String uuid) {
      d.setUuid(uuid);
      return this;
    }

    public DeploymentBuilder setAuditUuid(String auditUuid) {
      d.setAuditUuid(auditUuid);
      return this;
    }

    public DeploymentBuilder setName(String name) {
      d.setName(name);
      return this;
    }

    public DeploymentBuilder setDescription(String description) {
      d.setDescription(description);
      return this;
    }

    public DeploymentBuilder setType(Type type) {
      d.setType(type);
      return this;
    }

    /**
     * Named setDeploymentStatus here, but it writes the same status field as Deployment.setStatus.
     */
    public DeploymentBuilder setDeploymentStatus(Status status) {
      d.setStatus(status);
      return this;
    }

    public DeploymentBuilder setRequesterUuid(String requesterUuid) {
      d.setRequesterUuid(requesterUuid);
      return this;
    }

    public DeploymentBuilder setRemoteEnvId(Long remoteEnvId) {
      d.setRemoteEnvId(remoteEnvId);
      return this;
    }

    public DeploymentBuilder setVersionId(Integer versionId) {
      d.setVersionId(versionId);
      return this;
    }

    public DeploymentBuilder setCreatedTs(Long createdTs) {
      d.setCreatedTs(createdTs);
      return this;
    }

    public DeploymentBuilder setPatchFileDoc(Long patchFileDoc) {
      d.setPatchFileDoc(patchFileDoc);
      return this;
    }

    public DeploymentBuilder setSecondaryPatchFileDoc(Long secondaryPatchFileDoc) {
      d.setSecondaryPatchFileDoc(secondaryPatchFileDoc);
      return this;
    }

    /**
     * Named for the environment config file, but it sets envConfigDoc.
     */
    public DeploymentBuilder setEnvConfigFileDoc(Long envConfigDoc) {
      d.setEnvConfigDoc(envConfigDoc);
      return this;
    }

    public DeploymentBuilder setIcfTemplateRefId(Long icfTemplateRefId) {
      d.setIcfTemplateRefId(icfTemplateRefId);
      return this;
    }

    public DeploymentBuilder setExportLogDocId(Long exportLogDocId) {
      d.setExportLogDocId(exportLogDocId);
      return this;
    }

    public DeploymentBuilder setPluginJarsDocId(Long pluginJarsDocId) {
      d.setPluginJarsDocId(pluginJarsDocId);
      return this;
    }

    public DeploymentBuilder setInspectResultsWrapperDocId(Long inspectResultsWrapperDocId) {
      d.setInspectResultsWrapperDocId(inspectResultsWrapperDocId);
      return this;
    }

    public DeploymentBuilder setReusedDeploymentUuid(String reusedDeploymentUuid) {
      d.setReusedDeploymentUuid(reusedDeploymentUuid);
      return this;
    }

    public DeploymentBuilder setHasExportErrors(Boolean hasExportErrors) {
      d.setHasExportErrors(hasExportErrors);
      return this;
    }

    public DeploymentBuilder setDeploymentDbScripts(Set<DeploymentDbScript> deploymentDbScripts) {
      d.setDeploymentDbScripts(deploymentDbScripts);
      return this;
    }

    public DeploymentBuilder setDeploymentApps(Set<DeploymentApp> deploymentApps) {
      d.setDeploymentApps(deploymentApps);
      return this;
    }

    public DeploymentBuilder setDeploymentPlugins(Set<DeploymentPlugin> deploymentPlugins) {
      d.setDeploymentPlugins(deploymentPlugins);
      return this;
    }

    public DeploymentBuilder setPackages(Set<DeploymentPackage> packages) {
      d.setPackages(packages);
      return this;
    }

    /**
     * Returns a copy made by the copy constructor, so later builder calls never change a
     * deployment already built. Fields without a builder setter keep their defaults, and the
     * portal set comes out empty rather than null.
     */
    public Deployment build() {
      return new Deployment(d);
    }
  }
}
