/*
 * Turns plugin deployment statistics into CSV rows. The private column enum fixes both the header
 * labels and the value order: Layout builds the header as Timestamp followed by each column label,
 * and getStatsAsList walks the same enum to pull one value per column from a
 * PluginDeploymentStats. Header and data stay aligned because both loops use values() order.
 */
package com.torneno.designdeployments.monitoring;

import com.torneno.common.logging.CsvHeaderLayout;
import com.torneno.common.logging.CsvLayout;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public final class PluginDeploymentMetrics {

  private PluginDeploymentMetrics() {}

  /**
   * Declaration order is column order in the CSV, so reordering constants moves header and values
   * together.
   */
  private static enum PluginDeploymentColumn {

    TOTAL_PLUGINS ("Total Plugins"),
    CONNECTED_SYSTEM_PLUGINS ("Connected System Plugins"),
    COMPONENT_PLUGINS ("Component Plugins"),
    FUNCTION_AND_SMART_SERVICE_PLUGINS ("Function and Smart Service Plugins"),
    PLUGIN_DEPLOYMENTS_ENABLED ("Plugin Deployments Enabled"),
    PLUGIN_UPDATE_AVAILABLE ("Update Available"),
    PLUGIN_MISSING_FROM_APP_MARKET ("Not Listed in AppMarket"),
    PLUGIN_DRIVER_CLASSNAMES ("Plugin Driver Classnames");

    private String label;

    private PluginDeploymentColumn(String label) {
      this.label = label;
    }

    public String getColumnName() {
      return label;
    }
  }

  public static class Layout extends CsvLayout {

    public Layout() {
      super(generateColumnNames(), CsvHeaderLayout.TimestampFormat.NUMERIC_TIMESTAMP);
    }

    /**
     * Timestamp is added first and is not an enum column, so the header has one more entry than
     * getStatsAsList returns.
     */
    private static List<String> generateColumnNames() {
      List<String> columns = Lists.newArrayList();
      columns.add("Timestamp");
      for (PluginDeploymentColumn column : PluginDeploymentColumn.values()) {
        columns.add(column.getColumnName());
      }
      return columns;
    }
  }

  /**
   * Holds values only, with no timestamp: eight entries, one per enum constant, in header order
   * after Timestamp.
   */
  static List<Object> getStatsAsList(PluginDeploymentStats stats) {
    List<Object> dataList = new ArrayList<>();
    for (PluginDeploymentColumn column : PluginDeploymentColumn.values()) {
      dataList.add(getDataForColumn(stats, column));
    }
    return dataList;
  }

  /**
   * Every enum constant needs a case here; a constant added without one reaches the default branch
   * and throws IllegalStateException naming the column.
   */
  private static Object getDataForColumn(PluginDeploymentStats stats, PluginDeploymentColumn column) {
    switch(column) {
      case TOTAL_PLUGINS:
        return stats.getTotalPlugins();
      case CONNECTED_SYSTEM_PLUGINS:
        return stats.getNumConnectedSystemPlugins();
      case COMPONENT_PLUGINS:
        return stats.getNumComponentPlugins();
      case FUNCTION_AND_SMART_SERVICE_PLUGINS:
        return stats.getNumFunctionAndSmartServicePlugins();
      case PLUGIN_DEPLOYMENTS_ENABLED:
        return stats.getPluginDeploymentsEnabled();
      case PLUGIN_UPDATE_AVAILABLE:
        return stats.getNumUpdateAvailablePlugins();
      case PLUGIN_MISSING_FROM_APP_MARKET:
        return stats.getNumMissingFromAppMarketPlugins();
      case PLUGIN_DRIVER_CLASSNAMES:
        return stats.getPluginDriverClassnames();
      default:
        throw new IllegalStateException("There was no match for the column " + column.getColumnName());
    }
  }
}
