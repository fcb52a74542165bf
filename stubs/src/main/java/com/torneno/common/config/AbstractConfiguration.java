// Host stand-in: the platform's base of its configurations (values read from the environment's settings).
package com.torneno.common.config;

import com.atlassian.core.util.DateUtils;
import com.torneno.host.Settings;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the settings key {@code <namespace>.<key>} (just {@code <key>} when the namespace is empty).
 * A reloadable configuration reads the settings on every call; any other keeps the first value it
 * read for each key.
 */
public abstract class AbstractConfiguration {
  private static final Logger LOG = LoggerFactory.getLogger(AbstractConfiguration.class);

  private final String namespace;
  private final boolean reloadable;
  private final Map<String,Optional<String>> readValues = new ConcurrentHashMap<>();

  protected AbstractConfiguration(String namespace, boolean reloadable) {
    this.namespace = namespace == null ? "" : namespace;
    this.reloadable = reloadable;
  }

  /** The settings key of a configuration key. */
  protected String settingsKey(String key) {
    return namespace.isEmpty() ? key : namespace + "." + key;
  }

  /** The trimmed value, or null when the key is not set or blank. */
  protected String getString(String key) {
    if (reloadable) {
      return read(key);
    }
    return readValues.computeIfAbsent(key, k -> Optional.ofNullable(read(k))).orElse(null);
  }

  private String read(String key) {
    String value = Settings.get().value(settingsKey(key));
    return value == null || value.isBlank() ? null : value.trim();
  }

  protected String getString(String key, String defaultValue) {
    String value = getString(key);
    return value == null ? defaultValue : value;
  }

  protected boolean getBoolean(String key, boolean defaultValue) {
    String value = getString(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value);
  }

  /** An integer value; a missing or unreadable value gives the default. */
  protected int getInt(String key, int defaultValue) {
    String value = getString(key);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      LOG.warn("Setting {} is not a number: {}; using {}", settingsKey(key), value, defaultValue);
      return defaultValue;
    }
  }

  /** A positive integer value; a missing, unreadable, zero or negative value gives the default. */
  public int getPositiveInt(String key, int defaultValue) {
    int value = getInt(key, defaultValue);
    if (value <= 0) {
      LOG.warn("Setting {} must be positive but is {}; using {}", settingsKey(key), value, defaultValue);
      return defaultValue;
    }
    return value;
  }

  /**
   * A duration set as a number of the given units (e.g. seconds), returned in milliseconds; a
   * missing, unreadable or negative value gives the default (already in milliseconds).
   */
  public long getDuration(String key, DateUtils.Duration unit, long defaultMillis) {
    String value = getString(key);
    if (value == null) {
      return defaultMillis;
    }
    try {
      long amount = Long.parseLong(value);
      if (amount < 0) {
        LOG.warn("Setting {} must not be negative but is {}; using {} ms", settingsKey(key), value, defaultMillis);
        return defaultMillis;
      }
      return amount * unit.getMilliseconds();
    } catch (NumberFormatException e) {
      LOG.warn("Setting {} is not a number: {}; using {} ms", settingsKey(key), value, defaultMillis);
      return defaultMillis;
    }
  }
}
