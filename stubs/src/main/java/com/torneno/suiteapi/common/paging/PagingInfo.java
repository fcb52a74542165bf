// Host stand-in: the platform's paging of a query (start index, batch size, sorts).
package com.torneno.suiteapi.common.paging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A batch size of -1 means every row from the start index on. */
public class PagingInfo {
  public static final int BATCH_SIZE_ALL = -1;

  private final int startIndex;
  private final int batchSize;
  private final List<SortInfo> sort;

  public PagingInfo(int startIndex, int batchSize) {
    this(startIndex, batchSize, null);
  }

  public PagingInfo(int startIndex, int batchSize, List<SortInfo> sort) {
    this.startIndex = startIndex;
    this.batchSize = batchSize;
    this.sort = sort == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(sort));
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

  /** The same paging with a one-based start index turned zero-based. */
  public PagingInfo toZeroBased() {
    return new PagingInfo(Math.max(0, startIndex - 1), batchSize, sort);
  }

  @Override
  public String toString() {
    return "PagingInfo[start=" + startIndex + ", batch=" + batchSize + ", sort=" + sort + "]";
  }
}
