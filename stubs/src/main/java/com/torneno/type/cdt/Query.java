// Host stand-in: the Query CDT class (a filter and/or a logical expression, and paging), backed by a typed value.
package com.torneno.type.cdt;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.cdt.QueryConstants;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.value.AbstractCdt;

/**
 * Fields (see {@link QueryConstants}): {@code filter} (a QueryFilter: field, operator symbol, value),
 * {@code logicalExpression} (a LogicalExpression: AND/OR of filters and nested logical expressions) and
 * {@code pagingInfo} (a PagingInfo: one-based start index, batch size, sorts). Each may be null.
 */
public class Query extends AbstractCdt {

  public Query(TypedValue typedValue, TypeService typeService) {
    super(QueryConstants.TYPE, typedValue == null ? null : typedValue.getValue());
  }

  public Record getFilter() {
    return (Record) getField(QueryConstants.FILTER);
  }

  public Record getLogicalExpression() {
    return (Record) getField(QueryConstants.LOGICAL_EXPRESSION);
  }

  public Record getPagingInfo() {
    return (Record) getField(QueryConstants.PAGING_INFO);
  }
}
