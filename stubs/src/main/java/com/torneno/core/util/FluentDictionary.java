// Host stand-in: a chainable builder of Dictionary values (also at nested paths).
package com.torneno.core.util;

import java.util.Arrays;

import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/** {@code FluentDictionary.create().put("a", v).put(path("b", "c"), w).toValue()}: a Dictionary value. */
public final class FluentDictionary {
  private Dictionary dictionary;

  private FluentDictionary(Dictionary dictionary) {
    this.dictionary = dictionary;
  }

  public static FluentDictionary create() {
    return new FluentDictionary(new Dictionary(new String[0], new Value[0]));
  }

  /** Starts from the entries of a Dictionary or Map value (a null value starts empty). */
  public static FluentDictionary fromExistingDictionary(Value<? extends Dictionary> value) {
    Dictionary existing = value == null || value.isNull() ? null : (Dictionary) Type.DICTIONARY.castStorage(value, null);
    return existing == null ? create() : new FluentDictionary(existing);
  }

  public static FluentDictionary fromExistingDictionary(Dictionary existing) {
    return existing == null ? create() : new FluentDictionary(existing);
  }

  /** A path of keys for {@link #put(Path, Value)}. */
  public static Path path(String... keys) {
    return new Path(keys);
  }

  public FluentDictionary put(String key, Value value) {
    dictionary = dictionary.set(key, value);
    return this;
  }

  /** Sets the value at a nested path; maps on the way are created when missing. */
  public FluentDictionary put(Path path, Value value) {
    Value[] steps = Arrays.stream(path.keys).map(Type.STRING::valueOf).toArray(Value[]::new);
    Value updated = Data.update(Type.DICTIONARY.valueOf(dictionary), steps, value, null);
    dictionary = (Dictionary) Type.DICTIONARY.castStorage(updated, null);
    return this;
  }

  public Dictionary toDictionary() {
    return dictionary;
  }

  /** The Dictionary value. */
  public Value<Dictionary> toValue() {
    return Type.DICTIONARY.valueOf(dictionary);
  }

  /** Keys leading to a nested entry. */
  public static final class Path {
    private final String[] keys;

    private Path(String[] keys) {
      this.keys = keys.clone();
    }

    public String[] getKeys() {
      return keys.clone();
    }
  }
}
