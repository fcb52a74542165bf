// Host stand-in: the expression engine's Dictionary (ordered text keys to values of any type).
package com.torneno.core.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Ordered keys with a value of any type each (kept as {@link Variant}). Instances are never changed:
 * {@code set}/{@code setAll} return a copy. Equality is by content (keys in order and values).
 */
public class Dictionary implements ValueFieldAddressable, Serializable {
  private static final long serialVersionUID = 1L;

  private final String[] keys;
  private final Variant[] values;

  public Dictionary(String[] keys, Value[] values) {
    if (keys.length != values.length) {
      throw new IllegalArgumentException("Keys and values differ in length: " + keys.length + " and " + values.length);
    }
    Map<String, Variant> map = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) {
      map.put(keys[i], wrap(values[i]));
    }
    this.keys = map.keySet().toArray(new String[0]);
    this.values = map.values().toArray(new Variant[0]);
  }

  public Dictionary(Map<String, ? extends Value> map) {
    this(map.keySet().toArray(new String[0]), map.values().toArray(new Value[0]));
  }

  private static Variant wrap(Value value) {
    if (value == null) {
      return new Variant(Type.NULL.nullValue());
    }
    if (value instanceof Variant) {
      return (Variant) value;
    }
    if (value.getType() == Type.VARIANT && value.getValue() instanceof Variant) {
      return (Variant) value.getValue();
    }
    return new Variant(value);
  }

  /** The value at the key, or null when the key is absent. */
  public Variant get(String key) {
    int index = indexOf(key);
    return index < 0 ? null : values[index];
  }

  /** The value at the key; a null value when the key is absent. */
  @Override
  public Value getValue(String key) {
    Variant v = get(key);
    return v == null ? Type.NULL.nullValue() : v;
  }

  /** The storage of the value at the key, or null. */
  public Object getAtKey(String key) {
    Variant v = get(key);
    return v == null ? null : v.getValue();
  }

  public boolean containsKey(String key) {
    return indexOf(key) >= 0;
  }

  private int indexOf(String key) {
    for (int i = 0; i < keys.length; i++) {
      if (keys[i].equals(key)) {
        return i;
      }
    }
    return -1;
  }

  public String[] getKeys() {
    return keys.clone();
  }

  public Value[] getValues() {
    return values.clone();
  }

  public int size() {
    return keys.length;
  }

  public boolean isEmpty() {
    return keys.length == 0;
  }

  /** Keys to values, in order. */
  public Map<String, Value> toMap() {
    Map<String, Value> map = new LinkedHashMap<>();
    for (int i = 0; i < keys.length; i++) {
      map.put(keys[i], values[i]);
    }
    return map;
  }

  /** A copy with the key set (added at the end when new). */
  public Dictionary set(String key, Value value) {
    return setAll(new String[] {key}, new Value[] {value});
  }

  /** A copy with the keys set (added at the end when new). */
  public Dictionary setAll(String[] newKeys, Value[] newValues) {
    Map<String, Value> map = merged(newKeys, newValues);
    return new Dictionary(map);
  }

  protected Map<String, Value> merged(String[] newKeys, Value[] newValues) {
    if (newKeys.length != newValues.length) {
      throw new IllegalArgumentException("Keys and values differ in length");
    }
    Map<String, Value> map = toMap();
    for (int i = 0; i < newKeys.length; i++) {
      map.put(newKeys[i], newValues[i]);
    }
    return map;
  }

  @Override
  public Dictionary set(Object session, String field, Value value) {
    return set(field, value);
  }

  @Override
  public Dictionary setAll(Object session, String[] fields, Value[] newValues) {
    return setAll(fields, newValues);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Dictionary)) {
      return false;
    }
    Dictionary other = (Dictionary) o;
    return Arrays.equals(keys, other.keys) && Arrays.equals(values, other.values);
  }

  @Override
  public int hashCode() {
    return 31 * Arrays.hashCode(keys) + Arrays.hashCode(values);
  }

  @Override
  public String toString() {
    return Type.DICTIONARY.valueOf(this).toJson();
  }
}
