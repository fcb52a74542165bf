// Host stand-in: the platform's CSV log layout base (header line of column names; timestamp as the first cell).
package com.torneno.common.logging;

import java.util.List;

import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Writes the column names as the header of each log file and starts every line with the event's
 * timestamp in the chosen format; the message follows as one more cell.
 */
public class CsvHeaderLayout extends Layout {

  public enum TimestampFormat {
    /** Milliseconds since 1970. */
    NUMERIC_TIMESTAMP
  }

  private final List<String> columns;
  private final TimestampFormat timestampFormat;

  public CsvHeaderLayout(List<String> columns, TimestampFormat timestampFormat) {
    this.columns = List.copyOf(columns);
    this.timestampFormat = timestampFormat;
  }

  @Override
  public String getHeader() {
    return row(columns);
  }

  @Override
  public String format(LoggingEvent event) {
    return row(List.of(formatTimestamp(event.getTimeStamp()), String.valueOf(event.getRenderedMessage())));
  }

  protected String formatTimestamp(long millis) {
    switch (timestampFormat) {
      case NUMERIC_TIMESTAMP:
      default:
        return Long.toString(millis);
    }
  }

  /** One line: the cells comma-separated, a cell quoted when it holds a comma, quote or line break. */
  protected static String row(List<?> cells) {
    StringBuilder line = new StringBuilder();
    for (int i = 0; i < cells.size(); i++) {
      if (i > 0) {
        line.append(',');
      }
      Object value = cells.get(i);
      String text = value == null ? "" : value.toString();
      if (text.contains(",") || text.contains("\"") || text.contains("\n") || text.contains("\r")) {
        line.append('"').append(text.replace("\"", "\"\"")).append('"');
      } else {
        line.append(text);
      }
    }
    return line.append(LINE_SEP).toString();
  }

  @Override
  public boolean ignoresThrowable() {
    return true;
  }

  @Override
  public void activateOptions() {
  }
}
