// Host stand-in: a value of the expression engine (a type and its storage).
package com.torneno.core.expr.portable;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import com.torneno.core.API;
import com.torneno.core.Constants;
import com.torneno.core.ValueJson;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.TimestampWithTimezone;
import com.torneno.core.data.Variant;
import com.torneno.suiteapi.type.TypedValue;

/**
 * A typed value. The storage of each type is described on {@link Type}. Values are immutable.
 * {@code toString()} gives the plain text of the value ("" for a null value).
 */
public class Value<T> implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final Value<Integer> TRUE = new Value<>(Type.BOOLEAN, Constants.BOOLEAN_TRUE);
  public static final Value<Integer> FALSE = new Value<>(Type.BOOLEAN, Constants.BOOLEAN_FALSE);

  private final Type<T> type;
  private final T value;

  public Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  /** The value of the type that fits a Java object: String Text, Integer/Long Integer, Double Decimal,
   * Boolean Boolean, Type, dictionaries, records, arrays and collections as lists, a Value itself. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public static Value valueOf(Object o) {
    if (o instanceof Value) {
      return (Value) o;
    }
    if (o == null) {
      return Type.NULL.nullValue();
    }
    Type type = typeOfJavaObject(o);
    return type.valueOf(type.toStorage(o));
  }

  @SuppressWarnings("rawtypes")
  private static Type typeOfJavaObject(Object o) {
    if (o instanceof String || o instanceof Character || o instanceof Enum) {
      return Type.STRING;
    }
    if (o instanceof Integer || o instanceof Long || o instanceof Short || o instanceof Byte) {
      return Type.INTEGER;
    }
    if (o instanceof Number) {
      return Type.DOUBLE;
    }
    if (o instanceof Boolean) {
      return Type.BOOLEAN;
    }
    if (o instanceof java.sql.Date || o instanceof java.time.LocalDate) {
      return Type.DATE;
    }
    if (o instanceof java.util.Date) {
      return Type.TIMESTAMP;
    }
    if (o instanceof TimestampWithTimezone) {
      return Type.TIMESTAMP_WITH_TZ;
    }
    if (o instanceof Type) {
      return Type.TYPE;
    }
    if (o instanceof ImmutableDictionary || o instanceof Map) {
      return Type.MAP;
    }
    if (o instanceof Dictionary) {
      return Type.DICTIONARY;
    }
    if (o instanceof Record) {
      return ((Record) o).getType();
    }
    if (o instanceof TypedValue) {
      return API.typedValueToValue((TypedValue) o).getType();
    }
    if (o.getClass().isArray() || o instanceof Collection) {
      Class<?> component = o.getClass().isArray() ? o.getClass().getComponentType() : Object.class;
      if (component == String.class) {
        return Type.LIST_OF_STRING;
      }
      if (component == Integer.class || component == int.class || component == Long.class || component == long.class) {
        return Type.LIST_OF_INTEGER;
      }
      if (component == Double.class || component == double.class) {
        return Type.LIST_OF_DOUBLE;
      }
      if (component == ImmutableDictionary.class) {
        return Type.LIST_OF_MAP;
      }
      if (component == Dictionary.class) {
        return Type.LIST_OF_DICTIONARY;
      }
      return Type.LIST_OF_VARIANT;
    }
    throw new IllegalArgumentException("No expression type for " + o.getClass().getName());
  }

  /** The null value of type Null. */
  public static Value getNull() {
    return Type.NULL.nullValue();
  }

  /** True for a Java null or a value with null storage. */
  public static boolean isNull(Value value) {
    return value == null || value.isNull();
  }

  public static Value fromTypedValue(TypedValue typedValue) {
    return API.typedValueToValue(typedValue);
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  /** The same value (values here are always materialised). */
  public Value<T> getRuntimeValue() {
    return this;
  }

  public boolean isNull() {
    return value == null || (value instanceof Variant && ((Variant) value).isNull());
  }

  public long longValue() {
    Object v = scalarStorage();
    if (v == null) {
      return 0L;
    }
    if (v instanceof Number) {
      return ((Number) v).longValue();
    }
    if (v instanceof String) {
      String text = ((String) v).trim();
      return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }
    if (v instanceof TimestampWithTimezone) {
      return ((TimestampWithTimezone) v).getTimestamp().longValue();
    }
    throw new IllegalStateException("Not a number: " + type);
  }

  public int intValue() {
    return (int) longValue();
  }

  public double doubleValue() {
    Object v = scalarStorage();
    if (v instanceof Number) {
      return ((Number) v).doubleValue();
    }
    return v == null ? 0.0 : Double.parseDouble(v.toString().trim());
  }

  public boolean booleanValue() {
    Object v = scalarStorage();
    if (v == null) {
      return false;
    }
    if (v instanceof Number) {
      return ((Number) v).doubleValue() != 0;
    }
    if (v instanceof String) {
      return "true".equalsIgnoreCase(((String) v).trim());
    }
    throw new IllegalStateException("Not a boolean: " + type);
  }

  private Object scalarStorage() {
    Object v = value;
    while (v instanceof Variant) {
      v = ((Variant) v).getValue();
    }
    if (v != null && v.getClass().isArray() && Array.getLength(v) == 1) {
      v = Array.get(v, 0);
      while (v instanceof Variant) {
        v = ((Variant) v).getValue();
      }
    }
    return v;
  }

  /** Number of elements of a list; 0 for a null value; 1 for any other value. */
  public int getLength() {
    if (value == null) {
      return 0;
    }
    if (value.getClass().isArray()) {
      return Array.getLength(value);
    }
    if (value instanceof Variant) {
      return ((Variant) value).getLength();
    }
    return 1;
  }

  /** The storage of the element at the index of a list (a Variant for a list of Variant). */
  public Object getElementAt(int index) {
    if (value != null && value.getClass().isArray()) {
      return Array.get(value, index);
    }
    if (value instanceof Variant) {
      return ((Variant) value).getElementAt(index);
    }
    if (index == 0) {
      return value;
    }
    throw new IndexOutOfBoundsException("Index " + index + " of a single value");
  }

  /** The element at the index of a list as a value of the element type. */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public Value elementValueAt(int index) {
    Object element = getElementAt(index);
    if (element instanceof Value) {
      return (Value) element;
    }
    return new Value(type.isListType() ? type.getElementType() : type, element);
  }

  /** The elements of a list as values (a single value is a list of one; null is empty). */
  public List<Value> elementValues() {
    List<Value> list = new ArrayList<>();
    for (int i = 0; i < getLength(); i++) {
      list.add(elementValueAt(i));
    }
    return list;
  }

  /** The JSON form (see {@link ValueJson}). */
  public String toJson() {
    return ValueJson.toJson(this);
  }

  public TypedValue toTypedValue() {
    return new TypedValue(type.getTypeId(), value);
  }

  @Override
  public String toString() {
    return textOf(type, value);
  }

  @SuppressWarnings("rawtypes")
  static String textOf(Type type, Object storage) {
    if (storage == null) {
      return "";
    }
    if (storage instanceof Value) {
      return storage.toString();
    }
    if (storage.getClass().isArray()) {
      StringJoiner joiner = new StringJoiner("; ");
      Type element = type != null && type.isListType() ? type.getElementType() : null;
      for (int i = 0; i < Array.getLength(storage); i++) {
        joiner.add(textOf(element, Array.get(storage, i)));
      }
      return joiner.toString();
    }
    if (type != null && type.isKindBoolean() && storage instanceof Integer) {
      return ((Integer) storage) != 0 ? "true" : "false";
    }
    if (type != null && type.isKindTimestamp() && storage instanceof Double) {
      return Type.timestampText((Double) storage);
    }
    if (type != null && type.isKindDate() && storage instanceof Integer) {
      return Type.dateText((Integer) storage);
    }
    if (storage instanceof Double) {
      double d = (Double) storage;
      if (Double.isNaN(d) || Double.isInfinite(d)) {
        return storage.toString();
      }
      return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }
    if (storage instanceof Dictionary || storage instanceof Record) {
      return ValueJson.toJson(Value.valueOf(storage));
    }
    return storage.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Value)) {
      return false;
    }
    Value<?> other = (Value<?>) o;
    return type == other.type && Objects.deepEquals(value, other.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, Arrays.deepHashCode(new Object[] {value}));
  }
}
