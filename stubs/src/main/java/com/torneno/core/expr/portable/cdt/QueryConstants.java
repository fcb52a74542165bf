// Host stand-in: the generated metadata of the Query CDT (a query: a filter and/or a logical expression, and paging): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class QueryConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "Query");

  public static final String FILTER = "filter";
  public static final String LOGICAL_EXPRESSION = "logicalExpression";
  public static final String PAGING_INFO = "pagingInfo";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    FILTER, QueryFilterConstants.TYPE,
    LOGICAL_EXPRESSION, LogicalExpressionConstants.TYPE,
    PAGING_INFO, PagingInfoConstants.TYPE);

  private QueryConstants() {
  }
}
