// Host stand-in: the generated metadata of the InspectBaseResult CDT (one object of an inspect result as the deployment details grid shows it): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class InspectBaseResultConstants {
  public static final QName QNAME = new QName(CdtTypes.NAMESPACE_IX, "InspectBaseResult");

  public static final String UUID = "uuid";
  public static final String NAME = "name";
  public static final String OBJECT_TYPE = "type";
  public static final String ICON_INFO = "iconInfo";
  public static final String CHANGE_STATUS = "changeStatus";
  public static final String CHANGE_STATUS_RANK = "changeStatusRank";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    UUID, Type.STRING,
    NAME, Type.STRING,
    OBJECT_TYPE, Type.TYPE,
    ICON_INFO, Type.STRING,
    CHANGE_STATUS, Type.STRING,
    CHANGE_STATUS_RANK, Type.INTEGER);

  private InspectBaseResultConstants() {
  }
}
