// Host stand-in: the public API's page of query results as typed values (1-based start index).
package com.torneno.suiteapi.common.paging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.torneno.suiteapi.type.TypedValue;

public class TypedValueDataSubset {
  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort;
  private final int totalCount;
  private final List<TypedValue> data;
  private final List<TypedValue> identifiers;

  public TypedValueDataSubset(int startIndex, int batchSize, List<SortInfo> sort, int totalCount, List<TypedValue> data,
    List<TypedValue> identifiers) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    this.sort = sort == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(sort));
    this.totalCount = totalCount;
    this.data = data == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(data));
    this.identifiers = identifiers == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(identifiers));
  }

  public int getStartIndex() {
    return startIndex;
  }

  public int getBatchSize() {
    return batchSize;
  }

  public List<SortInfo> getSort() {
    return sort;
  }

  public int getTotalCount() {
    return totalCount;
  }

  public List<TypedValue> getData() {
    return data;
  }

  public List<TypedValue> getIdentifiers() {
    return identifiers;
  }
}
