// Host stand-in: the process-wide environment of expression evaluation (its settings).
package com.torneno.core.expr.portable.environment;

public final class EvaluationEnvironment {
  private static final SettingsProvider SETTINGS_PROVIDER = new SettingsProvider();

  private EvaluationEnvironment() {
  }

  public static SettingsProvider getSettingsProvider() {
    return SETTINGS_PROVIDER;
  }
}
