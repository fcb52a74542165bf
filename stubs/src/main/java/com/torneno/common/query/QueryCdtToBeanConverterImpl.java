// Host stand-in: the platform's conversion of a Query CDT into the criteria and paging that a query service applies.
package com.torneno.common.query;

import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.LogicalExpressionConstants;
import com.torneno.core.expr.portable.cdt.PagingInfoConstants;
import com.torneno.core.expr.portable.cdt.QueryFilterConstants;
import com.torneno.core.expr.portable.cdt.SortInfoConstants;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.type.cdt.Query;

/**
 * The query's filter and logical expression become one {@link Criteria} (both given: their AND; neither:
 * an empty AND, which matches every row). Filter values become plain Java data: Text {@code String},
 * Integer {@code Integer}, Boolean {@code Boolean}, Decimal {@code Double}, Date and Time
 * {@code java.sql.Timestamp}, Date {@code LocalDate}, lists a {@code List} of those. Missing paging is start 1, all rows.
 */
public final class QueryCdtToBeanConverterImpl {
  private static final QueryCdtToBeanConverterImpl INSTANCE = new QueryCdtToBeanConverterImpl();

  private QueryCdtToBeanConverterImpl() {
  }

  public static QueryCdtToBeanConverterImpl getInstance() {
    return INSTANCE;
  }

  public TypedValueQuery convert(Query query) {
    List<Criteria> conditions = new ArrayList<>();
    if (query.getFilter() != null) {
      conditions.add(toFilter(query.getFilter()));
    }
    if (query.getLogicalExpression() != null) {
      conditions.add(toLogicalExpression(query.getLogicalExpression()));
    }
    Criteria criteria = conditions.size() == 1 ? conditions.get(0) : new Criteria.LogicalExpression(Criteria.LogicalOperator.AND, conditions);
    return new TypedValueQuery(criteria, toPagingInfo(query.getPagingInfo()));
  }

  private static Criteria.Filter toFilter(Record filter) {
    String field = (String) filter.get(QueryFilterConstants.FIELD);
    if (field == null || field.isEmpty()) {
      throw new IllegalArgumentException("A query filter must name a field");
    }
    Criteria.Operator operator = Criteria.Operator.fromSymbol((String) filter.get(QueryFilterConstants.OPERATOR));
    return new Criteria.Filter(field, operator, toJava(filter.getValue(QueryFilterConstants.VALUE)));
  }

  private static Criteria.LogicalExpression toLogicalExpression(Record logicalExpression) {
    String operatorName = (String) logicalExpression.get(LogicalExpressionConstants.OPERATOR);
    Criteria.LogicalOperator operator = operatorName == null || operatorName.isEmpty()
      ? Criteria.LogicalOperator.AND
      : Criteria.LogicalOperator.valueOf(operatorName.trim().toUpperCase());
    List<Criteria> conditions = new ArrayList<>();
    Object[] filters = (Object[]) logicalExpression.get(LogicalExpressionConstants.FILTERS);
    if (filters != null) {
      for (Object filter : filters) {
        if (filter != null) {
          conditions.add(toFilter((Record) filter));
        }
      }
    }
    Object[] nested = (Object[]) logicalExpression.get(LogicalExpressionConstants.LOGICAL_EXPRESSIONS);
    if (nested != null) {
      for (Object element : nested) {
        Object storage = element == null ? null : LogicalExpressionConstants.TYPE.toStorage(element);
        if (storage != null) {
          conditions.add(toLogicalExpression((Record) storage));
        }
      }
    }
    return new Criteria.LogicalExpression(operator, conditions);
  }

  private static PagingInfo toPagingInfo(Record pagingInfo) {
    if (pagingInfo == null) {
      return new PagingInfo(1, PagingInfo.BATCH_SIZE_ALL);
    }
    Integer startIndex = (Integer) pagingInfo.get(PagingInfoConstants.START_INDEX);
    Integer batchSize = (Integer) pagingInfo.get(PagingInfoConstants.BATCH_SIZE);
    List<SortInfo> sorts = new ArrayList<>();
    Object[] sortRecords = (Object[]) pagingInfo.get(PagingInfoConstants.SORT);
    if (sortRecords != null) {
      for (Object sortRecord : sortRecords) {
        if (sortRecord != null) {
          Record sort = (Record) sortRecord;
          Integer ascending = (Integer) sort.get(SortInfoConstants.ASCENDING);
          sorts.add(new SortInfo((String) sort.get(SortInfoConstants.FIELD), ascending == null || ascending != 0));
        }
      }
    }
    return new PagingInfo(startIndex == null ? 1 : startIndex,
      batchSize == null ? PagingInfo.BATCH_SIZE_ALL : batchSize, sorts);
  }

  /** The plain Java form of a filter value (unwrapping variants). */
  @SuppressWarnings("rawtypes")
  private static Object toJava(Value value) {
    if (value == null || value.isNull()) {
      return null;
    }
    Object storage = value.getValue();
    if (storage instanceof Variant) {
      return toJava((Variant) storage);
    }
    Type type = value.getType();
    if (type.isListType()) {
      List<Object> items = new ArrayList<>();
      for (int i = 0; i < Array.getLength(storage); i++) {
        Object element = Array.get(storage, i);
        items.add(element instanceof Value ? toJava((Value) element) : toJava(new Value(type.getElementType(), element)));
      }
      return items;
    }
    if (type == Type.BOOLEAN) {
      return ((Integer) storage) != 0;
    }
    if (type == Type.TIMESTAMP) {
      return new Timestamp(((Number) storage).longValue());
    }
    if (type == Type.DATE) {
      return LocalDate.ofEpochDay((Integer) storage);
    }
    return storage;
  }
}
