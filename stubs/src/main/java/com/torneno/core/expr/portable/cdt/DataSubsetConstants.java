// Host stand-in: the generated metadata of the DataSubset CDT (one page of query results with their identifiers): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class DataSubsetConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "DataSubset");

  public static final String START_INDEX = "startIndex";
  public static final String BATCH_SIZE = "batchSize";
  public static final String SORT = "sort";
  public static final String TOTAL_COUNT = "totalCount";
  public static final String DATA = "data";
  public static final String IDENTIFIERS = "identifiers";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    START_INDEX, Type.INTEGER,
    BATCH_SIZE, Type.INTEGER,
    SORT, SortInfoConstants.TYPE.listOf(),
    TOTAL_COUNT, Type.INTEGER,
    DATA, Type.LIST_OF_VARIANT,
    IDENTIFIERS, Type.LIST_OF_VARIANT);

  private DataSubsetConstants() {
  }
}
