// Host stand-in: the platform's query bean made from a Query CDT: its criteria and its (one-based) paging.
package com.torneno.common.query;

import com.torneno.suiteapi.common.paging.PagingInfo;

public class TypedValueQuery {
  private final Criteria criteria;
  private final PagingInfo pagingInfo;

  public TypedValueQuery(Criteria criteria, PagingInfo pagingInfo) {
    this.criteria = criteria;
    this.pagingInfo = pagingInfo;
  }

  public Criteria getCriteria() {
    return criteria;
  }

  /** The paging as the query gave it: one-based start index. */
  public PagingInfo getPagingInfo() {
    return pagingInfo;
  }

  @Override
  public String toString() {
    return "TypedValueQuery[criteria=" + criteria + ", paging=" + pagingInfo + "]";
  }
}
