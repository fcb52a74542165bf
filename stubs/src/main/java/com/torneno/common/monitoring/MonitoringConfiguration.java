// Host stand-in: the platform's monitoring settings (conf.monitoring.* of the environment).
package com.torneno.common.monitoring;

import com.atlassian.core.util.DateUtils;
import com.torneno.common.config.AbstractConfiguration;

import java.util.concurrent.TimeUnit;

public class MonitoringConfiguration extends AbstractConfiguration {
  private static final long DEFAULT_PLUGIN_DEPLOYMENT_METRICS_PERIOD_MS = TimeUnit.HOURS.toMillis(1);

  public MonitoringConfiguration() {
    super("conf.monitoring", true);
  }

  /** How often the plug-in deployment metrics are logged: {@code conf.monitoring.pluginDeploymentMetrics.periodSeconds}. */
  public long getPluginDeploymentMetricsPeriodMs() {
    return getDuration("pluginDeploymentMetrics.periodSeconds", DateUtils.Duration.SECOND,
        DEFAULT_PLUGIN_DEPLOYMENT_METRICS_PERIOD_MS);
  }
}
