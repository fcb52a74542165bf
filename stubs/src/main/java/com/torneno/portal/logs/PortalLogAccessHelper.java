// Host stand-in: the platform's access to portal error logs (CSV logs of the shared logs, one per portal web app).
package com.torneno.portal.logs;

import com.torneno.portal.alerting.EmailErrorAlertErrorCodeFilter;
import com.torneno.portal.errorlog.PortalErrorLogEntryMonitoring;
import com.torneno.portal.logs.util.LogAccessHelper;
import com.torneno.portal.persistence.Portal;
import com.torneno.tomcat.logs.SharedLogsResourceService;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A portal web app's error log is the shared log {@code portal-errors/<web app uuid>.csv}, rows of: timestamp
 * (ISO-8601 UTC), error code, portal name, portal uuid, message, page name. Queries leave out codes the alert filter
 * does not report; filters match a column by name (timestamp, errorCode, portalName, portalUuid, message, pageName).
 */
public class PortalLogAccessHelper {
  private static final Logger LOG = LoggerFactory.getLogger(PortalLogAccessHelper.class);
  private static final List<String> COLUMNS = Arrays.asList("timestamp", "errorCode", "portalName", "portalUuid",
    "message", "pageName");

  private final SharedLogsResourceService sharedLogsResourceService;
  private final EmailErrorAlertErrorCodeFilter errorCodeFilter;

  public PortalLogAccessHelper(SharedLogsResourceService sharedLogsResourceService, EmailErrorAlertErrorCodeFilter errorCodeFilter) {
    this.sharedLogsResourceService = sharedLogsResourceService;
    this.errorCodeFilter = errorCodeFilter;
  }

  static String logName(String webappUuid) {
    return "portal-errors/" + webappUuid + ".csv";
  }

  /** Writes the error logs of the portals' seed data into their web apps' logs, for each log that does not exist yet. */
  public static void seedErrorLogs(SharedLogsResourceService sharedLogs, Collection<Portal> portals) throws IOException {
    for (Portal portal : portals) {
      String name = logName(portal.getPublishInfo().getServerlessWebappUuid());
      if (sharedLogs.exists(name) || portal.getErrorLogs().isEmpty()) {
        continue;
      }
      List<List<String>> rows = new ArrayList<>();
      portal.getErrorLogs().stream().sorted(Comparator.comparingLong(Portal.ErrorLogEntry::getTimestamp)).forEach(
        e -> rows.add(Arrays.asList(Instant.ofEpochMilli(e.getTimestamp()).toString(), e.getErrorCode(),
          portal.getDisplayName(), portal.getUuid(), e.getMessage(), e.getPageName())));
      sharedLogs.append(name, rows);
      LOG.info("Error log of {} written with {} entries", portal, rows.size());
    }
  }

  /**
   * The reported entries from {@code start} to {@code end} (UTC, inclusive) that match the filters, newest first, at
   * most {@link LogAccessHelper#MAX_MONITORING_ENTRIES}.
   */
  public LogAccessHelper.ErrorLogEntryMonitoringQueryResponse<PortalErrorLogEntryMonitoring> getErrorLogEntriesMonitoring(
    String webappUuid, LocalDateTime start, LocalDateTime end, Map<String,String> filters) throws IOException {
    List<PortalErrorLogEntryMonitoring> entries = new ArrayList<>();
    for (List<String> row : select(webappUuid, start.toInstant(ZoneOffset.UTC).toEpochMilli(),
      end.toInstant(ZoneOffset.UTC).toEpochMilli(), filters)) {
      entries.add(new PortalErrorLogEntryMonitoring(Instant.parse(row.get(0)).toEpochMilli(), orNull(row.get(1)),
        orNull(row.get(2)), orNull(row.get(3)), orNull(row.get(4)), orNull(row.get(5))));
    }
    entries.sort(Comparator.comparingLong(PortalErrorLogEntryMonitoring::getTimestamp).reversed());
    boolean more = entries.size() > LogAccessHelper.MAX_MONITORING_ENTRIES;
    List<PortalErrorLogEntryMonitoring> page = more
      ? new ArrayList<>(entries.subList(0, LogAccessHelper.MAX_MONITORING_ENTRIES)) : entries;
    return new LogAccessHelper.ErrorLogEntryMonitoringQueryResponse<>(page, more);
  }

  /** How many reported entries lie from {@code startMs} to {@code endMs} (inclusive). */
  public long countErrorLogEntries(String webappUuid, long startMs, long endMs) throws IOException {
    return select(webappUuid, startMs, endMs, null).size();
  }

  /**
   * Writes the header, then the reported rows from {@code startMs} to {@code endMs} (inclusive) matching the filters,
   * oldest first, as CSV (gzip-compressed when asked). The stream is flushed, not closed.
   */
  public void constructErrorLogStreamForHttpResponse(OutputStream out, String webappUuid, boolean useGzip, long startMs,
    long endMs, String header, Map<String,String> filters) throws IOException {
    List<List<String>> rows = select(webappUuid, startMs, endMs, filters);
    GZIPOutputStream gzip = useGzip ? new GZIPOutputStream(out) : null;
    Writer w = new OutputStreamWriter(gzip != null ? gzip : out, StandardCharsets.UTF_8);
    w.write(header);
    for (List<String> row : rows) {
      w.write(SharedLogsResourceService.toCsvLine(row));
      w.write('\n');
    }
    w.flush();
    if (gzip != null) {
      gzip.finish();
    }
    out.flush();
    LOG.info("Error log of web app {} streamed: {} rows{}", webappUuid, rows.size(), useGzip ? " (gzip)" : "");
  }

  private List<List<String>> select(String webappUuid, long startMs, long endMs, Map<String,String> filters)
    throws IOException {
    List<List<String>> out = new ArrayList<>();
    for (List<String> row : sharedLogsResourceService.read(logName(webappUuid))) {
      if (row.size() < COLUMNS.size()) {
        continue;
      }
      long ts = Instant.parse(row.get(0)).toEpochMilli();
      if (ts < startMs || ts > endMs || !errorCodeFilter.isReported(row.get(1)) || !matches(row, filters)) {
        continue;
      }
      out.add(row);
    }
    out.sort(Comparator.comparingLong(r -> Instant.parse(r.get(0)).toEpochMilli()));
    return out;
  }

  /** An empty CSV field is a missing value. */
  private static String orNull(String field) {
    return field == null || field.isEmpty() ? null : field;
  }

  private static boolean matches(List<String> row, Map<String,String> filters) {
    if (filters == null) {
      return true;
    }
    for (Map.Entry<String,String> f : filters.entrySet()) {
      int i = COLUMNS.indexOf(f.getKey());
      if (i < 0) {
        throw new IllegalArgumentException("Unknown error-log column " + f.getKey());
      }
      if (f.getValue() != null && !f.getValue().equals(row.get(i))) {
        return false;
      }
    }
    return true;
  }
}
