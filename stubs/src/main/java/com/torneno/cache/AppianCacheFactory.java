// Host stand-in: the platform's cache factory (one in-memory cache per configuration name).
package com.torneno.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppianCacheFactory {
  private static final AppianCacheFactory INSTANCE = new AppianCacheFactory();

  private final Map<String,Cache> caches = new ConcurrentHashMap<>();

  private AppianCacheFactory() {
  }

  public static AppianCacheFactory getInstance() {
    return INSTANCE;
  }

  /** The cache of that configuration; the same cache for the same name. */
  public Cache getCache(String configurationName) {
    return caches.computeIfAbsent(configurationName, Cache::new);
  }
}
