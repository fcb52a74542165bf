// Host stand-in: the DeploymentDto CDT class (a deployment as the deployment screens read it), backed by a typed value.
package com.torneno.type.cdt;

import java.sql.Timestamp;
import java.util.List;

import com.torneno.core.expr.portable.cdt.DeploymentDtoConstants;
import com.torneno.core.expr.portable.cdt.DeploymentStatus;
import com.torneno.core.expr.portable.cdt.DeploymentType;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.value.AbstractCdt;

/**
 * Written by {@code dpl_tab_details_getDeployment} and read back by {@code dpl_test_createDeployment} and, as a
 * value, by {@link com.torneno.type.cdt.value.DeploymentDto}: all use the field names of
 * {@link DeploymentDtoConstants}. Unset number fields read back as null, except the patch document id, which
 * reads back as Integer.MIN_VALUE (the platform's unset id, as dpl_test_createDeployment expects).
 */
public class DeploymentDto extends AbstractCdt {

  public DeploymentDto(TypeService typeService) {
    super(DeploymentDtoConstants.TYPE);
  }

  public DeploymentDto(TypedValue typedValue, TypeService typeService) {
    super(DeploymentDtoConstants.TYPE, typedValue == null ? null : typedValue.getValue());
  }

  public void setId(Long id) {
    setField(DeploymentDtoConstants.ID, id);
  }

  public String getUuid() {
    return getText(DeploymentDtoConstants.UUID);
  }

  public void setUuid(String uuid) {
    setField(DeploymentDtoConstants.UUID, uuid);
  }

  public String getName() {
    return getText(DeploymentDtoConstants.NAME);
  }

  public void setName(String name) {
    setField(DeploymentDtoConstants.NAME, name);
  }

  public void setType(DeploymentType type) {
    setField(DeploymentDtoConstants.DEPLOYMENT_TYPE, type);
  }

  public void setCreatedAt(Timestamp createdAt) {
    setField(DeploymentDtoConstants.CREATED_AT, createdAt);
  }

  public String getDescription() {
    return getText(DeploymentDtoConstants.DESCRIPTION);
  }

  public void setDescription(String description) {
    setField(DeploymentDtoConstants.DESCRIPTION, description);
  }

  public void setDbScriptSource(String dbScriptSource) {
    setField(DeploymentDtoConstants.DB_SCRIPT_SOURCE, dbScriptSource);
  }

  public void setDbScriptContentIds(List<Long> dbScriptContentIds) {
    setField(DeploymentDtoConstants.DB_SCRIPT_CONTENT_IDS, dbScriptContentIds);
  }

  public void setIcfDocId(Long icfDocId) {
    setField(DeploymentDtoConstants.ICF_DOC_ID, icfDocId);
  }

  public void setIcfTemplateDocId(Long icfTemplateDocId) {
    setField(DeploymentDtoConstants.ICF_TEMPLATE_DOC_ID, icfTemplateDocId);
  }

  public void setReadOnly(Boolean readOnly) {
    setField(DeploymentDtoConstants.READ_ONLY, readOnly);
  }

  public void setRemoteEnvId(Long remoteEnvId) {
    setField(DeploymentDtoConstants.REMOTE_ENV_ID, remoteEnvId);
  }

  public void setRequesterUuid(String requesterUuid) {
    setField(DeploymentDtoConstants.REQUESTER_UUID, requesterUuid);
  }

  public Long getPatchDocId() {
    Long patchDocId = getLong(DeploymentDtoConstants.PATCH_DOC_ID);
    return patchDocId == null ? Long.valueOf(Integer.MIN_VALUE) : patchDocId;
  }

  public void setPatchDocId(Long patchDocId) {
    setField(DeploymentDtoConstants.PATCH_DOC_ID, patchDocId);
  }

  public void setDeploymentLogDocId(Long deploymentLogDocId) {
    setField(DeploymentDtoConstants.DEPLOYMENT_LOG_DOC_ID, deploymentLogDocId);
  }

  public Long getInspectResultsWrapperDocId() {
    return getLong(DeploymentDtoConstants.INSPECT_RESULTS_WRAPPER_DOC_ID);
  }

  public void setInspectResultsWrapperDocId(Long inspectResultsWrapperDocId) {
    setField(DeploymentDtoConstants.INSPECT_RESULTS_WRAPPER_DOC_ID, inspectResultsWrapperDocId);
  }

  public void setDeploymentApplications(List<DeploymentApplication> deploymentApplications) {
    setField(DeploymentDtoConstants.DEPLOYMENT_APPLICATIONS, deploymentApplications);
  }

  public void setExportLogDocId(Long exportLogDocId) {
    setField(DeploymentDtoConstants.EXPORT_LOG_DOC_ID, exportLogDocId);
  }

  /** The plug-ins of the deployment; an empty list when none are set. */
  public List<DeploymentPluginDto> getDeploymentPlugins() {
    return getList(DeploymentDtoConstants.DEPLOYMENT_PLUGINS, DeploymentPluginDto::new);
  }

  public void setDeploymentPlugins(List<DeploymentPluginDto> deploymentPlugins) {
    setField(DeploymentDtoConstants.DEPLOYMENT_PLUGINS, deploymentPlugins);
  }

  public Long getPluginJarsDocId() {
    return getLong(DeploymentDtoConstants.PLUGIN_JARS_DOC_ID);
  }

  public void setPluginJarsDocId(Long pluginJarsDocId) {
    setField(DeploymentDtoConstants.PLUGIN_JARS_DOC_ID, pluginJarsDocId);
  }

  public void setAuditUuid(String auditUuid) {
    setField(DeploymentDtoConstants.AUDIT_UUID, auditUuid);
  }

  public void setReusedUuid(String reusedUuid) {
    setField(DeploymentDtoConstants.REUSED_UUID, reusedUuid);
  }

  public void setPackages(List<DeploymentPackageDto> packages) {
    setField(DeploymentDtoConstants.PACKAGES, packages);
  }

  public void setSecondaryPatchDocId(Long secondaryPatchDocId) {
    setField(DeploymentDtoConstants.SECONDARY_PATCH_DOC_ID, secondaryPatchDocId);
  }

  public void setExportDetails(DeploymentExportDetailsDto exportDetails) {
    setField(DeploymentDtoConstants.EXPORT_DETAILS, exportDetails);
  }

  public void setBackupIcfDocId(Long backupIcfDocId) {
    setField(DeploymentDtoConstants.BACKUP_ICF_DOC_ID, backupIcfDocId);
  }

  public void setBackupZipDocId(Long backupZipDocId) {
    setField(DeploymentDtoConstants.BACKUP_ZIP_DOC_ID, backupZipDocId);
  }

  public void setSecondaryBackupZipDocId(Long secondaryBackupZipDocId) {
    setField(DeploymentDtoConstants.SECONDARY_BACKUP_ZIP_DOC_ID, secondaryBackupZipDocId);
  }

  public void setStatus(DeploymentStatus status) {
    setField(DeploymentDtoConstants.STATUS, status);
  }
}
