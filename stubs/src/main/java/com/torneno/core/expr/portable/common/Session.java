// Host stand-in: the expression session (the user's time zone and locale for casts and display).
package com.torneno.core.expr.portable.common;

import java.io.Serializable;
import java.util.Locale;
import java.util.TimeZone;

public class Session implements Serializable {
  private static final long serialVersionUID = 1L;

  private final TimeZone timeZone;
  private final Locale locale;

  public Session(TimeZone timeZone, Locale locale) {
    this.timeZone = timeZone == null ? TimeZone.getTimeZone("UTC") : timeZone;
    this.locale = locale == null ? Locale.US : locale;
  }

  public TimeZone getTimeZone() {
    return timeZone;
  }

  public Locale getLocale() {
    return locale;
  }
}
