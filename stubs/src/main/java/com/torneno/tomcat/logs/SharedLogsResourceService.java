// Host stand-in: the platform's shared log files (CSV logs under <data.dir>/logs).
package com.torneno.tomcat.logs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Each log is a UTF-8 CSV file (one row a line) named by a relative path under the logs folder. */
public class SharedLogsResourceService {
  private final File logsDir;

  public SharedLogsResourceService(File logsDir) {
    this.logsDir = logsDir;
  }

  public synchronized boolean exists(String logName) {
    return file(logName).isFile();
  }

  /** The rows of the log, empty when it does not exist. */
  public synchronized List<List<String>> read(String logName) throws IOException {
    List<List<String>> rows = new ArrayList<>();
    File f = file(logName);
    if (!f.isFile()) {
      return rows;
    }
    try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
      String line;
      while ((line = r.readLine()) != null) {
        if (!line.isEmpty()) {
          rows.add(parseCsvLine(line));
        }
      }
    }
    return rows;
  }

  /** Appends rows to the log, creating it when needed. */
  public synchronized void append(String logName, List<List<String>> rows) throws IOException {
    File f = file(logName);
    f.getParentFile().mkdirs();
    try (Writer w = new OutputStreamWriter(new FileOutputStream(f, true), StandardCharsets.UTF_8)) {
      for (List<String> row : rows) {
        w.write(toCsvLine(row));
        w.write('\n');
      }
    }
  }

  private File file(String logName) {
    File f = new File(logsDir, logName);
    try {
      if (!f.getCanonicalPath().startsWith(logsDir.getCanonicalPath() + File.separator)) {
        throw new IllegalArgumentException("Log name outside the logs folder: " + logName);
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Bad log name: " + logName, e);
    }
    return f;
  }

  /** One CSV line: fields with commas, quotes or line breaks are quoted (line breaks become spaces). */
  public static String toCsvLine(List<String> row) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < row.size(); i++) {
      if (i > 0) {
        sb.append(',');
      }
      String v = row.get(i) == null ? "" : row.get(i).replace('\r', ' ').replace('\n', ' ');
      if (v.indexOf(',') >= 0 || v.indexOf('"') >= 0) {
        sb.append('"').append(v.replace("\"", "\"\"")).append('"');
      } else {
        sb.append(v);
      }
    }
    return sb.toString();
  }

  static List<String> parseCsvLine(String line) {
    List<String> fields = new ArrayList<>();
    StringBuilder sb = new StringBuilder();
    boolean quoted = false;
    for (int i = 0; i < line.length(); i++) {
      char c = line.charAt(i);
      if (quoted) {
        if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
          sb.append('"');
          i++;
        } else if (c == '"') {
          quoted = false;
        } else {
          sb.append(c);
        }
      } else if (c == '"') {
        quoted = true;
      } else if (c == ',') {
        fields.add(sb.toString());
        sb.setLength(0);
      } else {
        sb.append(c);
      }
    }
    fields.add(sb.toString());
    return fields;
  }
}
