// Host stand-in: one of the platform's caches (an in-memory map).
package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keys and values must not be null. */
public class Cache {
  private final String name;
  private final Map<Object,Object> entries = new ConcurrentHashMap<>();

  Cache(String name) {
    this.name = name;
  }

  /** The cached value, or null when there is none. */
  public Object get(Object key) {
    return entries.get(key);
  }

  /** Stores the value, replacing any earlier one. */
  public void fastPut(Object key, Object value) {
    entries.put(key, value);
  }

  public void remove(Object key) {
    entries.remove(key);
  }

  public void clear() {
    entries.clear();
  }

  @Override
  public String toString() {
    return "Cache[" + name + ", " + entries.size() + " entries]";
  }
}
