// Host stand-in: the expression engine's Map (the storage of Type.MAP).
package com.torneno.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/** The storage of a Map value: a {@link Dictionary} (equality by content); changes return a copy. */
public class ImmutableDictionary extends Dictionary {
  private static final long serialVersionUID = 1L;

  private static final ImmutableDictionary EMPTY = new ImmutableDictionary(new String[0], new Value[0]);

  public ImmutableDictionary(String[] keys, Value[] values) {
    super(keys, values);
  }

  public ImmutableDictionary(Map<String, ? extends Value> map) {
    super(map);
  }

  public static ImmutableDictionary of(Map<String, ? extends Value> map) {
    return new ImmutableDictionary(map);
  }

  public static ImmutableDictionary of() {
    return EMPTY;
  }

  public static ImmutableDictionary of(String k1, Value v1) {
    return new ImmutableDictionary(new String[] {k1}, new Value[] {v1});
  }

  public static ImmutableDictionary of(String k1, Value v1, String k2, Value v2) {
    return new ImmutableDictionary(new String[] {k1, k2}, new Value[] {v1, v2});
  }

  public static ImmutableDictionary of(String k1, Value v1, String k2, Value v2, String k3, Value v3) {
    return new ImmutableDictionary(new String[] {k1, k2, k3}, new Value[] {v1, v2, v3});
  }

  public static ImmutableDictionary of(String k1, Value v1, String k2, Value v2, String k3, Value v3,
      String k4, Value v4) {
    return new ImmutableDictionary(new String[] {k1, k2, k3, k4}, new Value[] {v1, v2, v3, v4});
  }

  public static ImmutableDictionary of(String k1, Value v1, String k2, Value v2, String k3, Value v3,
      String k4, Value v4, String k5, Value v5) {
    return new ImmutableDictionary(new String[] {k1, k2, k3, k4, k5}, new Value[] {v1, v2, v3, v4, v5});
  }

  /** The same dictionary when it already is one, otherwise a copy. */
  public static ImmutableDictionary copyOf(Dictionary dictionary) {
    if (dictionary == null || dictionary instanceof ImmutableDictionary) {
      return (ImmutableDictionary) dictionary;
    }
    return new ImmutableDictionary(dictionary.getKeys(), dictionary.getValues());
  }

  /** The empty Map value. */
  public static Value<ImmutableDictionary> emptyValue() {
    return Type.MAP.valueOf(EMPTY);
  }

  @Override
  public ImmutableDictionary set(String key, Value value) {
    return setAll(new String[] {key}, new Value[] {value});
  }

  @Override
  public ImmutableDictionary setAll(String[] newKeys, Value[] newValues) {
    return new ImmutableDictionary(merged(newKeys, newValues));
  }

  @Override
  public ImmutableDictionary set(Object session, String field, Value value) {
    return set(field, value);
  }

  @Override
  public ImmutableDictionary setAll(Object session, String[] fields, Value[] newValues) {
    return setAll(fields, newValues);
  }

  /** Keys to values, in order. */
  public static Map<String, Value> mapOf(Dictionary dictionary) {
    return dictionary == null ? new LinkedHashMap<>() : dictionary.toMap();
  }

  @Override
  public String toString() {
    return Type.MAP.valueOf(this).toJson();
  }
}
