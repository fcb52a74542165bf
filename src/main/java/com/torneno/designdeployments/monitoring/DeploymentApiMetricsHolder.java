/*
 * Declares the shared contract and builders for per-action API metrics. Each implementing holder
 * calls buildLatencyHistogram and buildErrorCounter with a name constant plus a version suffix,
 * registers the result once, and exposes it through the two getters. The namespace and subsystem
 * constants prefix every metric, so holders vary only the action name and the suffix.
 */
package com.torneno.designdeployments.monitoring;

import com.torneno.monitoring.prometheus.common.OldMetricsHandlerUtil;

import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public interface DeploymentApiMetricsHolder {
  static final String APPIAN_NAMESPACE = "appian";
  static final String DEPLOYMENT_SUBSYSTEM = "deployment";
  static final String V1_SUFFIX = "_v1";
  static final String V2_SUFFIX = "_v2";

  static final String DPL_LATENCY_METRIC_NAME = "deploy_action_latency_seconds";
  static final String DPL_ERROR_METRIC_NAME = "deploy_action_error_count";
  static final String INSPECT_LATENCY_METRIC_NAME = "inspection_action_latency_seconds";
  static final String INSPECT_ERROR_METRIC_NAME = "inspection_action_error_count";
  static final String INIT_ASYNC_METRIC_NAME = "initiate_async_duration_seconds";
  static final String EXPORT_LATENCY_METRIC_NAME = "export_action_latency_seconds";
  static final String EXPORT_ERROR_METRIC_NAME = "export_action_error_count";
  static final String PACKAGES_LATENCY_METRIC_NAME = "packages_action_latency_seconds";
  static final String PACKAGES_ERROR_METRIC_NAME = "packages_action_error_count";

  static final String DPL_LATENCY_HELP_TEXT = "Deployment deploy API action duration in seconds";
  static final String DPL_ERROR_HELP_TEXT = "Deployment deploy API action errors count";
  static final String INSPECT_LATENCY_HELP_TEXT = "Deployment inspection API action duration in seconds";
  static final String INSPECT_ERROR_HELP_TEXT = "Deployment inspection API action errors count";
  static final String EXPORT_LATENCY_HELP_TEXT = "Deployment export API action duration in seconds";
  static final String EXPORT_ERROR_HELP_TEXT = "Deployment export API action errors count";
  static final String PACKAGES_LATENCY_HELP_TEXT = "Deployment packages API action duration in seconds";
  static final String PACKAGES_ERROR_HELP_TEXT = "Deployment packages API action errors count";

  static final String INIT_ASYNC_HELP_TEXT = "Initiate asynchronous import request duration in seconds";

  /**
   * Prefixes the name with namespace and subsystem joined by underscores and registers it at once.
   * The buckets are 0.1, 1, 2 and 5 seconds, so a 1.5 second call lands under 2, and anything over
   * 5 lands only under +Inf.
   */
  static Histogram buildLatencyHistogram(String metric, String helpText) {
    return Histogram.build().namespace(APPIAN_NAMESPACE).subsystem(DEPLOYMENT_SUBSYSTEM).name(metric).help(helpText)
                    .buckets(0.1, 1, 2, 5).register();
  }

  /**
   * The help text is extended with whatever provideRenameSuffix returns for this namespace,
   * subsystem and name. Registration is immediate, so each name can be built only once per
   * registry.
   */
  static Counter buildErrorCounter(String metricName, String helpText) {
    return Counter.build().namespace(APPIAN_NAMESPACE).subsystem(DEPLOYMENT_SUBSYSTEM).name(metricName)
                  .help(helpText + OldMetricsHandlerUtil.provideRenameSuffix(APPIAN_NAMESPACE, DEPLOYMENT_SUBSYSTEM, metricName))
                  .register();
  }

  /**
   * A holder that keeps no error counter returns null from getErrorCounter.
   */
  Histogram getLatencyHistogram();
  Counter getErrorCounter();
}
