// Host stand-in: the platform's base of the CDT classes: one record of a CDT type, read and written by field name.
package com.torneno.type.cdt.value;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Holds a {@link Record} of its CDT type. Setters replace the record by a copy with the field set (Java data
 * is cast to the field's type: Long to Integer, boolean to 1/0, Timestamp to epoch milliseconds, enums to
 * their names, CDT objects and lists of them to records). Getters turn the field's storage back into Java data.
 */
public abstract class AbstractCdt {
  private final Type<Record> cdtType;
  private Record record;

  /** An empty CDT: every field null. */
  protected AbstractCdt(Type<Record> cdtType) {
    this.cdtType = cdtType;
    this.record = Record.empty(cdtType);
  }

  /**
   * The CDT held by a value (a Value or Variant of this type, its record, or a dictionary/map with its
   * field names). A null value or null storage gives an empty CDT.
   */
  protected AbstractCdt(Type<Record> cdtType, Object valueOrStorage) {
    this.cdtType = cdtType;
    Object storage = valueOrStorage == null ? null : cdtType.toStorage(valueOrStorage);
    this.record = storage == null ? Record.empty(cdtType) : (Record) storage;
  }

  /** The expression value of this CDT. */
  public Value toValue() {
    return cdtType.valueOf(record);
  }

  /** The typed value of this CDT: its type id and its record. */
  public TypedValue toTypedValue() {
    return new TypedValue(cdtType.getTypeId(), record);
  }

  protected void setField(String field, Object value) {
    record = record.with(field, toData(value));
  }

  protected Object getField(String field) {
    return record.get(field);
  }

  protected String getText(String field) {
    Object storage = record.get(field);
    return storage == null ? null : storage.toString();
  }

  protected Long getLong(String field) {
    Object storage = record.get(field);
    return storage == null ? null : ((Number) storage).longValue();
  }

  protected Timestamp getTimestamp(String field) {
    Object storage = record.get(field);
    return storage == null ? null : new Timestamp(((Number) storage).longValue());
  }

  /** The enum constant named by a Text field; null when the field is null or empty. */
  protected <E extends Enum<E>> E getEnum(String field, Class<E> enumClass) {
    String name = getText(field);
    return name == null || name.isEmpty() ? null : Enum.valueOf(enumClass, name);
  }

  /** The records of a list field turned into CDT objects; an empty list when the field is null. */
  protected <C> List<C> getList(String field, Function<Record, C> fromRecord) {
    Object storage = record.get(field);
    if (storage == null) {
      return Collections.emptyList();
    }
    List<C> list = new ArrayList<>();
    for (Object element : (Object[]) storage) {
      list.add(element == null ? null : fromRecord.apply((Record) element));
    }
    return list;
  }

  private static Object toData(Object value) {
    if (value instanceof AbstractCdt) {
      return ((AbstractCdt) value).record;
    }
    if (value instanceof Enum) {
      return ((Enum<?>) value).name();
    }
    if (value instanceof Collection) {
      List<Object> list = new ArrayList<>();
      for (Object element : (Collection<?>) value) {
        list.add(toData(element));
      }
      return list;
    }
    return value;
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + record.toMap();
  }
}
