/*
 * Holds one latency histogram for asynchronous inspections, covering both manual and
 * cross-environment runs, registered with the default Prometheus registry when the class loads.
 */
package com.torneno.designdeployments.monitoring;

import java.util.concurrent.TimeUnit;

import io.prometheus.client.Histogram;

public final class AsyncInspectMetricsHelper {
  private AsyncInspectMetricsHelper() {
  };

  /**
   * Bucket bounds are 60, 300 and 1800 seconds, so a 240 second inspect counts under 300.
   */
  public static final Histogram asyncInspectHistogram = Histogram.build()
    .name("appian_deployment_async_inspect_latency_seconds_v1")
    .help("Async inspect both manual and cross environment duration")
    .buckets(TimeUnit.MINUTES.toSeconds(1), TimeUnit.MINUTES.toSeconds(5), TimeUnit.MINUTES.toSeconds(30))
    .register();
}
