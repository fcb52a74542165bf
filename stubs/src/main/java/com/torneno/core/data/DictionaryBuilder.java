// Host stand-in: builder of a Dictionary from keys and values.
package com.torneno.core.data;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.torneno.core.expr.portable.Value;

public final class DictionaryBuilder {
  private final Map<String, Value> entries = new LinkedHashMap<>();

  private DictionaryBuilder() {
  }

  public static DictionaryBuilder builder() {
    return new DictionaryBuilder();
  }

  public DictionaryBuilder put(String key, Value value) {
    entries.put(key, value);
    return this;
  }

  /** Adds keys and values pairwise; a repeated key keeps its first value. */
  public DictionaryBuilder putAll(List<String> keys, List<? extends Value> values) {
    if (keys.size() != values.size()) {
      throw new IllegalArgumentException("Keys and values differ in length: " + keys.size() + " and " + values.size());
    }
    for (int i = 0; i < keys.size(); i++) {
      entries.putIfAbsent(keys.get(i), values.get(i));
    }
    return this;
  }

  public Dictionary build() {
    return new Dictionary(entries);
  }
}
