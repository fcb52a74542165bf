// Host stand-in: the platform's helper for metrics that were renamed (the note added to their help text).
package com.torneno.monitoring.prometheus.common;

public final class OldMetricsHandlerUtil {
  private OldMetricsHandlerUtil() {
  }

  /** The note telling the full name the metric is exported under: {@code " (exported as <ns>_<subsystem>_<name>)"}. */
  public static String provideRenameSuffix(String namespace, String subsystem, String name) {
    return " (exported as " + namespace + "_" + subsystem + "_" + name + ")";
  }
}
