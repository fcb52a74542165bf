// Host stand-in: the expression engine's reading and writing of nested data by a path of keys.
package com.torneno.core;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Value;

/**
 * Paths are values: a Text key reads a field of a Map, Dictionary or record (on a list, the field of each
 * element); an Integer reads the element of a list at that 1-based index.
 */
public final class Data {
  private Data() {
  }

  /** The value at the path, or {@code defaultValue} when a step is missing. {@code context} is unused. */
  public static Value select(Value base, Value[] path, Value defaultValue, Object context) {
    Value current = base;
    for (Value step : path) {
      current = step(current, step);
      if (current == null) {
        return defaultValue;
      }
    }
    return current;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Value step(Value current, Value step) {
    Value plain = unwrap(current);
    if (plain == null || plain.isNull()) {
      return null;
    }
    Object storage = plain.getValue();
    if (step.getType() == Type.INTEGER && storage.getClass().isArray()) {
      int index = (int) step.longValue() - 1;
      if (index < 0 || index >= Array.getLength(storage)) {
        return null;
      }
      return plain.elementValueAt(index);
    }
    String key = step.toString();
    if (storage instanceof Dictionary) {
      return ((Dictionary) storage).get(key);
    }
    if (storage instanceof Record) {
      Record record = (Record) storage;
      return record.getType().getFieldIndex(key) < 0 ? null : record.getValue(key);
    }
    if (storage.getClass().isArray()) {
      List<Variant> items = new ArrayList<>();
      for (Object element : plain.elementValues()) {
        Value v = step((Value) element, step);
        if (v == null) {
          return null;
        }
        items.add(Variant.toVariant(v));
      }
      return Type.LIST_OF_VARIANT.valueOf(items.toArray(new Variant[0]));
    }
    return null;
  }

  /** A copy of {@code base} with the value at the path replaced (missing map keys are added). */
  public static Value update(Value base, Value[] path, Value newValue, Object context) {
    return update(base, path, 0, newValue);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static Value update(Value base, Value[] path, int index, Value newValue) {
    if (index == path.length) {
      return newValue;
    }
    Value plain = unwrap(base);
    Value step = path[index];
    if (plain == null || plain.isNull()) {
      Value child = update(Type.NULL.nullValue(), path, index + 1, newValue);
      return Type.MAP.valueOf(new com.torneno.core.data.ImmutableDictionary(new String[] {step.toString()}, new Value[] {child}));
    }
    Object storage = plain.getValue();
    if (step.getType() == Type.INTEGER && storage.getClass().isArray()) {
      int i = (int) step.longValue() - 1;
      Object copy = Array.newInstance(storage.getClass().getComponentType(), Array.getLength(storage));
      System.arraycopy(storage, 0, copy, 0, Array.getLength(storage));
      Value child = update(plain.elementValueAt(i), path, index + 1, newValue);
      Type elementType = plain.getType().getElementType();
      Array.set(copy, i, elementType.toStorage(child));
      return new Value(plain.getType(), copy);
    }
    String key = step.toString();
    if (storage instanceof Dictionary) {
      Dictionary d = (Dictionary) storage;
      Value child = update(d.getValue(key), path, index + 1, newValue);
      return new Value(plain.getType(), d.set(key, child));
    }
    if (storage instanceof Record) {
      Record r = (Record) storage;
      Value child = update(r.getValue(key), path, index + 1, newValue);
      return new Value(plain.getType(), r.with(key, child));
    }
    throw new IllegalArgumentException("Cannot update the key " + key + " of a value of type " + plain.getType());
  }

  private static Value unwrap(Value value) {
    return value == null ? null : Devariant.unwrap(value);
  }
}
