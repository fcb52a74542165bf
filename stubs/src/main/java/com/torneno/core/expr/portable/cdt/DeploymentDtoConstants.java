// Host stand-in: the generated metadata of the DeploymentDto CDT (a deployment as the deployment screens read it): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class DeploymentDtoConstants {
  public static final QName QNAME = new QName(CdtTypes.NAMESPACE_DEPLOYMENTS, "DeploymentDto");

  public static final String ID = "id";
  public static final String UUID = "uuid";
  public static final String NAME = "name";
  public static final String DEPLOYMENT_TYPE = "type";
  public static final String CREATED_AT = "createdAt";
  public static final String DESCRIPTION = "description";
  public static final String DB_SCRIPT_SOURCE = "dbScriptSource";
  public static final String DB_SCRIPT_CONTENT_IDS = "dbScriptContentIds";
  public static final String ICF_DOC_ID = "icfDocId";
  public static final String ICF_TEMPLATE_DOC_ID = "icfTemplateDocId";
  public static final String READ_ONLY = "readOnly";
  public static final String REMOTE_ENV_ID = "remoteEnvId";
  public static final String REQUESTER_UUID = "requesterUuid";
  public static final String PATCH_DOC_ID = "patchDocId";
  public static final String DEPLOYMENT_LOG_DOC_ID = "deploymentLogDocId";
  public static final String INSPECT_RESULTS_WRAPPER_DOC_ID = "inspectResultsWrapperDocId";
  public static final String DEPLOYMENT_APPLICATIONS = "deploymentApplications";
  public static final String EXPORT_LOG_DOC_ID = "exportLogDocId";
  public static final String DEPLOYMENT_PLUGINS = "deploymentPlugins";
  public static final String PLUGIN_JARS_DOC_ID = "pluginJarsDocId";
  public static final String AUDIT_UUID = "auditUuid";
  public static final String REUSED_UUID = "reusedUuid";
  public static final String PACKAGES = "packages";
  public static final String SECONDARY_PATCH_DOC_ID = "secondaryPatchDocId";
  public static final String EXPORT_DETAILS = "exportDetails";
  public static final String BACKUP_ICF_DOC_ID = "backupIcfDocId";
  public static final String BACKUP_ZIP_DOC_ID = "backupZipDocId";
  public static final String SECONDARY_BACKUP_ZIP_DOC_ID = "secondaryBackupZipDocId";
  public static final String STATUS = "status";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    ID, Type.INTEGER,
    UUID, Type.STRING,
    NAME, Type.STRING,
    DEPLOYMENT_TYPE, Type.STRING,
    CREATED_AT, Type.TIMESTAMP,
    DESCRIPTION, Type.STRING,
    DB_SCRIPT_SOURCE, Type.STRING,
    DB_SCRIPT_CONTENT_IDS, Type.LIST_OF_DOCUMENT,
    ICF_DOC_ID, Type.DOCUMENT,
    ICF_TEMPLATE_DOC_ID, Type.DOCUMENT,
    READ_ONLY, Type.BOOLEAN,
    REMOTE_ENV_ID, Type.INTEGER,
    REQUESTER_UUID, Type.STRING,
    PATCH_DOC_ID, Type.DOCUMENT,
    DEPLOYMENT_LOG_DOC_ID, Type.DOCUMENT,
    INSPECT_RESULTS_WRAPPER_DOC_ID, Type.DOCUMENT,
    DEPLOYMENT_APPLICATIONS, DeploymentApplicationConstants.TYPE.listOf(),
    EXPORT_LOG_DOC_ID, Type.DOCUMENT,
    DEPLOYMENT_PLUGINS, DeploymentPluginDtoConstants.TYPE.listOf(),
    PLUGIN_JARS_DOC_ID, Type.DOCUMENT,
    AUDIT_UUID, Type.STRING,
    REUSED_UUID, Type.STRING,
    PACKAGES, DeploymentPackageDtoConstants.TYPE.listOf(),
    SECONDARY_PATCH_DOC_ID, Type.DOCUMENT,
    EXPORT_DETAILS, DeploymentExportDetailsDtoConstants.TYPE,
    BACKUP_ICF_DOC_ID, Type.DOCUMENT,
    BACKUP_ZIP_DOC_ID, Type.DOCUMENT,
    SECONDARY_BACKUP_ZIP_DOC_ID, Type.DOCUMENT,
    STATUS, Type.STRING);

  private DeploymentDtoConstants() {
  }
}
