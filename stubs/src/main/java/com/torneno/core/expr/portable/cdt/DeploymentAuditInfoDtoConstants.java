// Host stand-in: the generated metadata of the DeploymentAuditInfoDto CDT (one audit entry of a deployment in one environment): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class DeploymentAuditInfoDtoConstants {
  public static final QName QNAME = new QName(CdtTypes.NAMESPACE_DEPLOYMENTS, "DeploymentAuditInfoDto");

  public static final String ENVIRONMENT_NAME = "environmentName";
  public static final String STATUS = "status";
  public static final String URL = "url";
  public static final String TIMESTAMP = "timestamp";
  public static final String IS_ORIGINAL_OUTGOING_DEPLOYMENT = "isOriginalOutgoingDeployment";
  public static final String DEPLOYMENT_TYPE = "type";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    ENVIRONMENT_NAME, Type.STRING,
    STATUS, Type.STRING,
    URL, Type.STRING,
    TIMESTAMP, Type.TIMESTAMP,
    IS_ORIGINAL_OUTGOING_DEPLOYMENT, Type.BOOLEAN,
    DEPLOYMENT_TYPE, Type.STRING);

  private DeploymentAuditInfoDtoConstants() {
  }
}
