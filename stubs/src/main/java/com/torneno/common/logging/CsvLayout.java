// Host stand-in: the platform's CSV log layout (a List message becomes one row after the timestamp).
package com.torneno.common.logging;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.spi.LoggingEvent;

/** A message that is a {@link List} is written as one cell per element; other messages as one cell. */
public class CsvLayout extends CsvHeaderLayout {

  public CsvLayout(List<String> columns, TimestampFormat timestampFormat) {
    super(columns, timestampFormat);
  }

  @Override
  public String format(LoggingEvent event) {
    Object message = event.getMessage();
    if (!(message instanceof List)) {
      return super.format(event);
    }
    List<Object> cells = new ArrayList<>();
    cells.add(formatTimestamp(event.getTimeStamp()));
    cells.addAll((List<?>) message);
    return row(cells);
  }
}
