// Host stand-in: the generated metadata of the PagingInfo CDT (the paging of a query: one-based start index, batch size (-1 = all), sorts): its QName, field names and registered type.
package com.torneno.core.expr.portable.cdt;

import javax.xml.namespace.QName;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;

public final class PagingInfoConstants {
  public static final QName QNAME = new QName(Type.NAMESPACE, "PagingInfo");

  public static final String START_INDEX = "startIndex";
  public static final String BATCH_SIZE = "batchSize";
  public static final String SORT = "sort";

  /** The record type, registered with the expression engine when this class is first used. */
  public static final Type<Record> TYPE = CdtTypes.record(QNAME,
    START_INDEX, Type.INTEGER,
    BATCH_SIZE, Type.INTEGER,
    SORT, SortInfoConstants.TYPE.listOf());

  private PagingInfoConstants() {
  }
}
