// Host stand-in: the platform's feature toggles (settings toggle.<name>, else the toggle's declared default).
package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.suite.cfg.FeatureToggleConfiguration;

import java.util.Collection;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A toggle is on when the setting {@code toggle.<name>} says so; a toggle not set there takes the
 * default of its {@link FeatureToggleDefinition}, and a toggle nobody declares is off.
 */
public class FeatureToggleClient {
  private static final Logger LOG = LoggerFactory.getLogger(FeatureToggleClient.class);

  private final FeatureToggleConfiguration configuration;
  private final Supplier<? extends Collection<FeatureToggleDefinition>> definitions;

  /** The definitions are asked for on every query, so definitions declared later still count. */
  public FeatureToggleClient(FeatureToggleConfiguration configuration,
      Supplier<? extends Collection<FeatureToggleDefinition>> definitions) {
    this.configuration = configuration;
    this.definitions = definitions;
  }

  public boolean isFeatureEnabled(String name) {
    boolean defaultOn = false;
    for (FeatureToggleDefinition definition : definitions.get()) {
      if (definition.getKey().equals(name)) {
        defaultOn = definition.isDefaultOn();
        break;
      }
    }
    boolean enabled = configuration.isEnabled(name, defaultOn);
    LOG.debug("Feature toggle {} is {}", name, enabled ? "on" : "off");
    return enabled;
  }
}
