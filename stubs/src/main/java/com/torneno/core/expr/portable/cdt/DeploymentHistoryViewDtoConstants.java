// Host stand-in: the generated metadata of the DeploymentHistoryViewDto CDT (one row of the deployment history grid): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class DeploymentHistoryViewDtoConstants {
  public static final QName QNAME = new QName(CdtTypes.NAMESPACE_DEPLOYMENTS, "DeploymentHistoryViewDto");

  public static final String NAME = "name";
  public static final String UUID = "uuid";
  public static final String DEPLOYMENT_TYPE = "type";
  public static final String MANUAL_ZIP_DOC_ID = "manualZipDocId";
  public static final String USER = "user";
  public static final String APPS = "apps";
  public static final String DATE = "date";
  public static final String STATUS = "status";
  public static final String INSPECT_RESULT_DOC_ID = "inspectResultDocId";
  public static final String REMOTE_ENV_ID = "remoteEnvId";
  public static final String REVIEWER_USER = "reviewerUser";
  public static final String REVIEWED_DATE = "reviewedDate";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    NAME, Type.STRING,
    UUID, Type.STRING,
    DEPLOYMENT_TYPE, Type.STRING,
    MANUAL_ZIP_DOC_ID, Type.DOCUMENT,
    USER, DeploymentUserConstants.TYPE,
    APPS, DeploymentApplicationConstants.TYPE.listOf(),
    DATE, Type.TIMESTAMP,
    STATUS, Type.STRING,
    INSPECT_RESULT_DOC_ID, Type.DOCUMENT,
    REMOTE_ENV_ID, Type.INTEGER,
    REVIEWER_USER, DeploymentUserConstants.TYPE,
    REVIEWED_DATE, Type.TIMESTAMP);

  private DeploymentHistoryViewDtoConstants() {
  }
}
