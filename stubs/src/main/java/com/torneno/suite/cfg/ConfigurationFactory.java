// Host stand-in: the platform's registry of its configurations (one instance of each per JVM).
package com.torneno.suite.cfg;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hands out the one instance of a configuration class, made on first request with its no-argument
 * constructor. Works without Spring (the module asks in static initialisers); the Spring beans of
 * the configurations are these same instances.
 */
public final class ConfigurationFactory {
  private static final Map<Class<?>,Object> CONFIGURATIONS = new ConcurrentHashMap<>();

  private ConfigurationFactory() {
  }

  public static <T> T getConfiguration(Class<T> configurationClass) {
    return configurationClass.cast(CONFIGURATIONS.computeIfAbsent(configurationClass, ConfigurationFactory::create));
  }

  private static Object create(Class<?> configurationClass) {
    try {
      return configurationClass.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalArgumentException("Not a configuration class: " + configurationClass.getName(), e);
    }
  }
}
