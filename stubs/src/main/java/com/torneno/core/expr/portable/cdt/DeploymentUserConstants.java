// Host stand-in: the generated metadata of the DeploymentUser CDT (a user shown in the deployment history): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class DeploymentUserConstants {
  public static final QName QNAME = new QName(CdtTypes.NAMESPACE_DEPLOYMENTS, "DeploymentUser");

  public static final String UUID = "uuid";
  public static final String DISPLAY_NAME = "displayName";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    UUID, Type.STRING,
    DISPLAY_NAME, Type.STRING);

  private DeploymentUserConstants() {
  }
}
