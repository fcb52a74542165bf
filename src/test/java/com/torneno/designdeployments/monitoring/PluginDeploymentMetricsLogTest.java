/*
 * Attaches a writer appender with the metrics layout to the scheduler's logger and waits for the
 * output. The first line must be the CSV header. The second must be a data row of nine cells,
 * whose second cell equals the number of enabled plug-ins.
 */
package com.torneno.designdeployments.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import com.torneno.host.TestEnvironment;
import com.torneno.plugins.cfg.PluginConfigurationService;

/** The plug-in deployment metrics scheduler writes its CSV line. */
class PluginDeploymentMetricsLogTest {
  @Test
  void schedulerWritesOneCsvLineARun() throws Exception {
    int plugins = TestEnvironment.source().getBean(PluginConfigurationService.class).getEnabledPluginsInfo().size();
    StringWriter out = new StringWriter();
    WriterAppender appender = new WriterAppender(new PluginDeploymentMetrics.Layout(), out); // as the start configures it
    Logger log = PluginDeploymentMetricsLogScheduler.PLUGIN_DEPLOYMENT_METRICS_LOG;
    log.addAppender(appender);
    try {
      // Waits at most 50 times 200 ms for a header and one data row. The appender is removed in
      // finally so later log lines don't land in this writer.
      for (int i = 0; i < 50 && out.toString().split("\n").length < 2; i++) {
        Thread.sleep(200);
      }
    } finally {
      log.removeAppender(appender);
    }
    String[] lines = out.toString().split("\\r?\\n");
    assertTrue(lines[0].startsWith("Timestamp,Total Plugins,Connected System Plugins,"), lines[0]);
    // A limit of -1 keeps trailing empty cells, so the count stays nine even when the last values
    // are blank.
    String[] cells = lines[1].split(",", -1);
    assertEquals(9, cells.length, lines[1]);
    assertEquals(String.valueOf(plugins), cells[1]);
    assertEquals("true", cells[5]); // plug-in deployments allowed in the source's settings
  }
}
