// Host stand-in: the platform's one page of query results.
package com.torneno.suiteapi.common.paging;

import java.util.List;

/** One page of rows with their identifiers (aligned with the rows) and the count of all matches. */
public interface DataSubset<T, K> {
  List<T> getData();

  List<K> getIdentifiers();

  int getTotalCount();

  int getStartIndex();

  int getBatchSize();

  List<SortInfo> getSort();
}
