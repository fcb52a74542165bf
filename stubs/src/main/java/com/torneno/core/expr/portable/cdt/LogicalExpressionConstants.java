// Host stand-in: the generated metadata of the LogicalExpression CDT (the AND/OR of query conditions and of nested logical expressions): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class LogicalExpressionConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "LogicalExpression");

  public static final String OPERATOR = "operator";
  public static final String FILTERS = "filters";
  public static final String LOGICAL_EXPRESSIONS = "logicalExpressions";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    OPERATOR, Type.STRING,
    FILTERS, QueryFilterConstants.TYPE.listOf(),
    LOGICAL_EXPRESSIONS, Type.LIST_OF_VARIANT);

  private LogicalExpressionConstants() {
  }
}
