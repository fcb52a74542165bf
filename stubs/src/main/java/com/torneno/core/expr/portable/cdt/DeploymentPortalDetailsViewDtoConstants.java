// Host stand-in: the generated metadata of the DeploymentPortalDetailsViewDto CDT (a portal published by a deployment): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class DeploymentPortalDetailsViewDtoConstants {
  public static final QName QNAME = new QName(CdtTypes.NAMESPACE_DEPLOYMENTS, "DeploymentPortalDetailsViewDto");

  public static final String DISPLAY_NAME = "displayName";
  public static final String FULL_URL = "fullUrl";
  public static final String IS_FAIL_WHALE = "isFailWhale";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    DISPLAY_NAME, Type.STRING,
    FULL_URL, Type.STRING,
    IS_FAIL_WHALE, Type.BOOLEAN);

  private DeploymentPortalDetailsViewDtoConstants() {
  }
}
