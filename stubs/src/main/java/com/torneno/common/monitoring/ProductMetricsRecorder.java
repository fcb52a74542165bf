// Host stand-in: the platform's product metrics recorder bean.
package com.torneno.common.monitoring;

/** Records into {@link ProductMetricsAggregatedDataCollector}. */
public class ProductMetricsRecorder {

  public void recordProductMetricsDataWithMetric(String key, long value) {
    ProductMetricsAggregatedDataCollector.recordData(key, value);
  }
}
