// Host stand-in: the platform's DataSubset implementation and its conversion to an expression DataSubset value.
package com.torneno.common.paging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.DataSubsetConstants;
import com.torneno.core.expr.portable.cdt.SortInfoConstants;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.common.paging.TypedValueDataSubset;
import com.torneno.suiteapi.type.TypedValue;

/** One page of rows: the paging that produced it, the count of all matches, the rows and their identifiers. */
public class DataSubsetImpl<T, K> implements DataSubset<T, K> {
  private final PagingInfo pagingInfo;
  private final int totalCount;
  private final List<T> data;
  private final List<K> identifiers;

  public DataSubsetImpl(PagingInfo pagingInfo, int totalCount, List<T> data, List<K> identifiers) {
    this.pagingInfo = pagingInfo;
    this.totalCount = totalCount;
    this.data = data == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(data));
    this.identifiers = identifiers == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(identifiers));
  }

  @Override
  public List<T> getData() {
    return data;
  }

  @Override
  public List<K> getIdentifiers() {
    return identifiers;
  }

  @Override
  public int getTotalCount() {
    return totalCount;
  }

  @Override
  public int getStartIndex() {
    return pagingInfo.getStartIndex();
  }

  @Override
  public int getBatchSize() {
    return pagingInfo.getBatchSize();
  }

  @Override
  public List<SortInfo> getSort() {
    return pagingInfo.getSort();
  }

  /**
   * The expression value (type DataSubset, see {@link DataSubsetConstants}) of a typed page: start index,
   * batch size, sorts, total count, and the rows and identifiers as lists of variants of their own types.
   */
  public static Value toCoreValue(TypedValueDataSubset dataSubset) {
    Map<String, Object> fields = new LinkedHashMap<>();
    fields.put(DataSubsetConstants.START_INDEX, dataSubset.getStartIndex());
    fields.put(DataSubsetConstants.BATCH_SIZE, dataSubset.getBatchSize());
    fields.put(DataSubsetConstants.SORT, dataSubset.getSort().stream()
      .map(DataSubsetImpl::toSortInfoRecord)
      .collect(Collectors.toList()));
    fields.put(DataSubsetConstants.TOTAL_COUNT, dataSubset.getTotalCount());
    fields.put(DataSubsetConstants.DATA, toValues(dataSubset.getData()));
    fields.put(DataSubsetConstants.IDENTIFIERS, toValues(dataSubset.getIdentifiers()));
    return DataSubsetConstants.TYPE.valueOf(Record.of(DataSubsetConstants.TYPE, fields));
  }

  private static Record toSortInfoRecord(SortInfo sortInfo) {
    Map<String, Object> fields = new LinkedHashMap<>();
    fields.put(SortInfoConstants.FIELD, sortInfo.getField());
    fields.put(SortInfoConstants.ASCENDING, sortInfo.isAscending());
    return Record.of(SortInfoConstants.TYPE, fields);
  }

  private static List<Value> toValues(List<TypedValue> typedValues) {
    return typedValues.stream().map(Value::fromTypedValue).collect(Collectors.toList());
  }
}
