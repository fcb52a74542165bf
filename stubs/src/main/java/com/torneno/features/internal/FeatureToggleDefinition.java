// Host stand-in: the platform's declaration of a feature toggle and its default.
package com.torneno.features.internal;

public class FeatureToggleDefinition {
  private final String key;
  private final boolean defaultOn;

  public FeatureToggleDefinition(String key, boolean defaultOn) {
    this.key = key;
    this.defaultOn = defaultOn;
  }

  public String getKey() {
    return key;
  }

  public boolean isDefaultOn() {
    return defaultOn;
  }

  @Override
  public String toString() {
    return key + (defaultOn ? " (default on)" : " (default off)");
  }
}
