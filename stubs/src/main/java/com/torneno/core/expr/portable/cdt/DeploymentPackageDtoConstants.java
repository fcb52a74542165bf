// Host stand-in: the generated metadata of the DeploymentPackageDto CDT (a package of a deployment): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class DeploymentPackageDtoConstants {
  public static final QName QNAME = new QName(CdtTypes.NAMESPACE_DEPLOYMENTS, "DeploymentPackageDto");

  public static final String APP_UUID = "appUuid";
  public static final String PROJ_MGMT_URL = "projMgmtUrl";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    APP_UUID, Type.STRING,
    PROJ_MGMT_URL, Type.STRING);

  private DeploymentPackageDtoConstants() {
  }
}
