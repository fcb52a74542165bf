// Host stand-in: the import engine's diagnostic message (level, text, optional exception).
package com.torneno.ix.diagnostics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.slf4j.Logger;

public class Diagnostic {
  public enum Level {
    ERROR, WARN, INFO
  }

  private final Level level;
  private final Throwable exception;
  private final String message;
  private final long timestamp;

  public Diagnostic(Level level, String message) {
    this(level, null, message);
  }

  public Diagnostic(Level level, Throwable exception, String message) {
    this.level = level;
    this.exception = exception;
    this.message = message;
    this.timestamp = System.currentTimeMillis();
  }

  public Level getLevel() {
    return level;
  }

  public Throwable getException() {
    return exception;
  }

  /** The time of the message as written at the start of a log line. */
  public String getTimestamp() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date(timestamp));
  }

  public String getLogMessage(Locale locale) {
    return message;
  }

  public void log(Logger logger, Locale locale, String deploymentUuid) {
    String text = deploymentUuid == null ? getLogMessage(locale) : "[" + deploymentUuid + "] " + getLogMessage(locale);
    switch (level) {
      case ERROR:
        logger.error(text, exception);
        break;
      case WARN:
        logger.warn(text, exception);
        break;
      default:
        logger.info(text, exception);
    }
  }

  @Override
  public String toString() {
    return level + " " + message;
  }
}
