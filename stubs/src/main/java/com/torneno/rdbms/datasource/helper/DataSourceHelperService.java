// Host stand-in: the platform's helper for SQL scripts on data sources (splits a script into statements).
package com.torneno.rdbms.datasource.helper;

import java.util.ArrayList;
import java.util.List;

public class DataSourceHelperService {

  /**
   * The statements of a script: split at {@code ;} outside quotes ({@code '...'}, {@code "..."})
   * and comments ({@code -- ...}, {@code /* ... *&#47;}); comments are dropped and blank statements
   * skipped.
   */
  public List<String> splitScript(String script) {
    List<String> statements = new ArrayList<>();
    StringBuilder current = new StringBuilder();
    int i = 0;
    int length = script.length();
    while (i < length) {
      char c = script.charAt(i);
      if (c == '\'' || c == '"') {
        int end = i + 1;
        while (end < length) {
          if (script.charAt(end) == c) {
            if (end + 1 < length && script.charAt(end + 1) == c) {
              end += 2;
              continue;
            }
            break;
          }
          end++;
        }
        end = Math.min(end + 1, length);
        current.append(script, i, end);
        i = end;
      } else if (c == '-' && i + 1 < length && script.charAt(i + 1) == '-') {
        int end = script.indexOf('\n', i);
        i = end < 0 ? length : end;
      } else if (c == '/' && i + 1 < length && script.charAt(i + 1) == '*') {
        int end = script.indexOf("*/", i + 2);
        i = end < 0 ? length : end + 2;
        current.append(' ');
      } else if (c == ';') {
        add(statements, current);
        i++;
      } else {
        current.append(c);
        i++;
      }
    }
    add(statements, current);
    return statements;
  }

  private static void add(List<String> statements, StringBuilder current) {
    String statement = current.toString().trim();
    if (!statement.isEmpty()) {
      statements.add(statement);
    }
    current.setLength(0);
  }
}
