// Host stand-in: the portal monitoring view's Prometheus metrics (connected-environment functions and handlers).
package com.torneno.portal.monitoring;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Counter;
import io.prometheus.client.Histogram;

public class PortalMonitoringViewPrometheusMetrics {
  private static final String PREFIX = "appian_portals_monitoring_view_";

  private final Histogram handlerLatency;
  private final Histogram metricsFunctionLatency;
  private final Counter metricsFunctionSuccess;
  private final Counter metricsFunctionError;
  private final Histogram errorLogsRequestedDays;
  private final Histogram errorLogsFunctionLatency;
  private final Counter errorLogsFunctionSuccess;
  private final Counter errorLogsFunctionError;

  public PortalMonitoringViewPrometheusMetrics(CollectorRegistry registry) {
    handlerLatency = latency("connected_environments_handler_latency_ms", "Latency of the portals metrics request to a connected environment", registry);
    metricsFunctionLatency = latency("connected_environments_function_latency_ms", "Latency of the portals monitoring view function", registry);
    metricsFunctionSuccess = counter("connected_environments_function_success_total", "Successful portals monitoring view function calls", registry);
    metricsFunctionError = counter("connected_environments_function_error_total", "Failed portals monitoring view function calls", registry);
    errorLogsRequestedDays = Histogram.build().name(PREFIX + "error_logs_requested_range_days")
      .help("Days between the start and end date of requested error logs").buckets(0, 1, 7, 14, 30, 90).register(registry);
    errorLogsFunctionLatency = latency("error_logs_function_latency_ms", "Latency of the portal error logs monitoring view function", registry);
    errorLogsFunctionSuccess = counter("error_logs_function_success_total", "Successful portal error logs monitoring view function calls", registry);
    errorLogsFunctionError = counter("error_logs_function_error_total", "Failed portal error logs monitoring view function calls", registry);
  }

  private static Histogram latency(String name, String help, CollectorRegistry registry) {
    return Histogram.build().name(PREFIX + name).help(help).buckets(10, 50, 100, 250, 500, 1000, 2500, 5000, 10000)
      .register(registry);
  }

  private static Counter counter(String name, String help, CollectorRegistry registry) {
    return Counter.build().name(PREFIX + name).help(help).register(registry);
  }

  public void recordLatencyPortalsConnectedEnvironmentsHandler(long millis) {
    handlerLatency.observe(millis);
  }

  public void recordLatencyPortalMonitoringViewConnectedEnvironmentsFunction(long millis) {
    metricsFunctionLatency.observe(millis);
  }

  public void recordSuccessCountPortalMonitoringViewConnectedEnvironmentsFunction() {
    metricsFunctionSuccess.inc();
  }

  public void recordErrorCountPortalMonitoringViewConnectedEnvironmentsFunction() {
    metricsFunctionError.inc();
  }

  public void recordUserRequestedTimeRangePortalConnectedEnvironmentErrorLogsMonitoringViewFunction(long days) {
    errorLogsRequestedDays.observe(days);
  }

  public void recordSuccessCountPortalConnectedEnvironmentErrorLogsMonitoringViewFunction() {
    errorLogsFunctionSuccess.inc();
  }

  public void recordInvocationLatencyPortalConnectedEnvironmentErrorLogsMonitoringView(long millis) {
    errorLogsFunctionLatency.observe(millis);
  }

  public void recordErrorCountPortalConnectedEnvironmentErrorLogsMonitoringViewFunction() {
    errorLogsFunctionError.inc();
  }
}
