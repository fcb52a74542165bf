// Host stand-in: the generated metadata of the SortInfo CDT (the sort of one field of a query): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class SortInfoConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "SortInfo");

  public static final String FIELD = "field";
  public static final String ASCENDING = "ascending";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    FIELD, Type.STRING,
    ASCENDING, Type.BOOLEAN);

  private SortInfoConstants() {
  }
}
