// Host stand-in: a value of a record type (CDT): the fields of its type, by name.
package com.torneno.core.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * A record of a record (CDT) type registered with {@link Type#record}. It holds the storage of each field
 * of its type, in the type's field order. Instances are never changed: {@code set}/{@code setAll}/{@code with}
 * return a copy.
 *
 * <p>Build one with {@link #of(Type, Map)} (field name to a Value or to plain Java data),
 * {@code FluentRecord.create(type).put(name, value).toRecord()}, or {@code Record.empty(type).with(...)};
 * read with {@link #get(String)} (storage) or {@link #getValue(String)} (a Value of the field's type).
 */
public final class Record implements ValueFieldAddressable, Serializable {
  private static final long serialVersionUID = 1L;

  @SuppressWarnings("rawtypes")
  private final Type type;
  private final Object[] fields;

  @SuppressWarnings("rawtypes")
  private Record(Type type, Object[] fields) {
    if (!type.isRecordType()) {
      throw new IllegalArgumentException(type + " is not a record type");
    }
    this.type = type;
    this.fields = fields;
  }

  /** A record with every field null. */
  @SuppressWarnings("rawtypes")
  public static Record empty(Type type) {
    return new Record(type, new Object[type.getFieldNames().length]);
  }

  /**
   * A record from field names to values: each a {@link Value} or plain Java data (String, Long, Boolean,
   * java.util.Date, List, Map, Record, ...), cast to the field's type. Unknown names fail; fields not
   * given are null.
   */
  @SuppressWarnings("rawtypes")
  public static Record of(Type type, Map<String, ?> values) {
    Record record = empty(type);
    Object[] fields = record.fields;
    for (Map.Entry<String, ?> e : values.entrySet()) {
      int index = record.indexOf(e.getKey());
      fields[index] = type.getFieldType(index).toStorage(e.getValue());
    }
    return record;
  }

  private int indexOf(String field) {
    int index = type.getFieldIndex(field);
    if (index < 0) {
      throw new IllegalArgumentException("Type " + type + " has no field " + field);
    }
    return index;
  }

  @SuppressWarnings("rawtypes")
  public Type getType() {
    return type;
  }

  /** The storage of the field, or null when the field is null or not a field of the type. */
  public Object get(String field) {
    int index = type.getFieldIndex(field);
    return index < 0 ? null : fields[index];
  }

  /** The field as a value of its type; a null value when it is not a field of the type. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  @Override
  public Value getValue(String field) {
    int index = type.getFieldIndex(field);
    if (index < 0) {
      return Type.NULL.nullValue();
    }
    return new Value(type.getFieldType(index), fields[index]);
  }

  /** A copy with the field set to a Value or to plain Java data (cast to the field's type). */
  public Record with(String field, Object value) {
    Object[] copy = fields.clone();
    int index = indexOf(field);
    copy[index] = type.getFieldType(index).toStorage(value);
    return new Record(type, copy);
  }

  @Override
  public Record set(Object session, String field, Value value) {
    return with(field, value);
  }

  @Override
  public Record setAll(Object session, String[] names, Value[] values) {
    Record record = this;
    for (int i = 0; i < names.length; i++) {
      record = record.with(names[i], values[i]);
    }
    return record;
  }

  /** Field names to values of their types, in field order. */
  public Map<String, Value> toMap() {
    Map<String, Value> map = new LinkedHashMap<>();
    for (String name : type.getFieldNames()) {
      map.put(name, getValue(name));
    }
    return map;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Record)) {
      return false;
    }
    Record other = (Record) o;
    return type == other.type && Arrays.deepEquals(fields, other.fields);
  }

  @Override
  public int hashCode() {
    return 31 * type.hashCode() + Arrays.deepHashCode(fields);
  }

  @Override
  @SuppressWarnings("unchecked")
  public String toString() {
    return type.valueOf(this).toJson();
  }
}
