// Host stand-in: a chainable builder of records (CDT values) by field name.
package com.torneno.core.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * {@code FluentRecord.create(type).put("field", value)...toRecord()}. A value may be a {@link Value} or
 * plain data of the field's type (for example a {@link Type} for a field of type Type); fields not put are
 * null.
 */
public final class FluentRecord {
  @SuppressWarnings("rawtypes")
  private final Type type;
  private final Map<String, Object> fields = new LinkedHashMap<>();

  @SuppressWarnings("rawtypes")
  private FluentRecord(Type type) {
    this.type = type;
  }

  @SuppressWarnings("rawtypes")
  public static FluentRecord create(Type type) {
    return new FluentRecord(type);
  }

  public FluentRecord put(String field, Value value) {
    fields.put(field, value);
    return this;
  }

  public FluentRecord put(String field, Object value) {
    fields.put(field, value);
    return this;
  }

  public Record toRecord() {
    return Record.of(type, fields);
  }

  /** The record as a value of its type. */
  @SuppressWarnings("unchecked")
  public Value<Record> toValue() {
    return type.valueOf(toRecord());
  }
}
