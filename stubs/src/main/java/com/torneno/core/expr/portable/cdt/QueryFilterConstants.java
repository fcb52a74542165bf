// Host stand-in: the generated metadata of the QueryFilter CDT (one condition of a query: field, operator symbol, value): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class QueryFilterConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "QueryFilter");

  public static final String FIELD = "field";
  public static final String OPERATOR = "operator";
  public static final String VALUE = "value";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    FIELD, Type.STRING,
    OPERATOR, Type.STRING,
    VALUE, Type.VARIANT);

  private QueryFilterConstants() {
  }
}
