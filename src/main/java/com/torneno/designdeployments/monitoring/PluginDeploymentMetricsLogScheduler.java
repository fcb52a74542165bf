/*
 * Supplies the periodic logging hooks for plugin deployment metrics. The runnable fetches current
 * stats from the injected logger and writes them as one list on an info-level log line. Enablement
 * follows that log's info level, and the period comes from the monitoring configuration.
 */
package com.torneno.designdeployments.monitoring;

import com.torneno.common.monitoring.AbstractLogScheduler;
import com.torneno.common.monitoring.MonitoringConfiguration;

import org.apache.log4j.Logger;

public class PluginDeploymentMetricsLogScheduler extends AbstractLogScheduler {
  public static final Logger PLUGIN_DEPLOYMENT_METRICS_LOG = Logger.getLogger("com.appian.data-metrics.plugin-deployment-metrics");
  private MonitoringConfiguration config;
  private PluginDeploymentMetricsLogger deploymentMetricsLogger;

  public PluginDeploymentMetricsLogScheduler(MonitoringConfiguration config, PluginDeploymentMetricsLogger deploymentMetricsLogger) {
    this.config = config;
    this.deploymentMetricsLogger = deploymentMetricsLogger;
  }

  @Override
  protected Runnable getLoggingRunnable() {
    // Stats are fetched fresh on each run, so each line reflects the state at that moment.
    return () -> {
      PluginDeploymentStats deploymentStats = deploymentMetricsLogger.getDeploymentStats();
      PLUGIN_DEPLOYMENT_METRICS_LOG.info(PluginDeploymentMetrics.getStatsAsList(deploymentStats));
    };
  }

  @Override
  protected boolean isLoggingEnabled() {
    return PLUGIN_DEPLOYMENT_METRICS_LOG.isInfoEnabled();
  }

  @Override
  protected long getLogPeriodMs() {
    return config.getPluginDeploymentMetricsPeriodMs();
  }
}
