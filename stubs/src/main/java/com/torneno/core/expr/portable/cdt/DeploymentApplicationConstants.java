// Host stand-in: the generated metadata of the DeploymentApplication CDT (an application of a deployment): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class DeploymentApplicationConstants {
  public static final QName QNAME = new QName(CdtTypes.NAMESPACE_DEPLOYMENTS, "DeploymentApplication");

  public static final String NAME = "name";
  public static final String UUID = "uuid";
  public static final String PROCESS_INSTANCE_ID = "processInstanceId";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    NAME, Type.STRING,
    UUID, Type.STRING,
    PROCESS_INSTANCE_ID, Type.INTEGER);

  private DeploymentApplicationConstants() {
  }
}
