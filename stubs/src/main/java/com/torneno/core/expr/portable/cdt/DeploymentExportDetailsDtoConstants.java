// Host stand-in: the generated metadata of the DeploymentExportDetailsDto CDT (the export counts of a deployment): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class DeploymentExportDetailsDtoConstants {
  public static final QName QNAME = new QName(CdtTypes.NAMESPACE_DEPLOYMENTS, "DeploymentExportDetailsDto");

  public static final String NUM_EXPECTED = "numExpected";
  public static final String NUM_FAILED = "numFailed";
  public static final String NUM_SUCCESS = "numSuccess";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    NUM_EXPECTED, Type.INTEGER,
    NUM_FAILED, Type.INTEGER,
    NUM_SUCCESS, Type.INTEGER);

  private DeploymentExportDetailsDtoConstants() {
  }
}
