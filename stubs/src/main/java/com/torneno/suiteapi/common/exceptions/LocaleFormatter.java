// Host stand-in: the platform's locale-bound message formatter.
package com.torneno.suiteapi.common.exceptions;

import java.text.MessageFormat;
import java.util.Locale;

public class LocaleFormatter {
  private final Locale locale;

  public LocaleFormatter(Locale locale) {
    this.locale = locale == null ? Locale.US : locale;
  }

  public Locale getLocale() {
    return locale;
  }

  /** Formats a {@code MessageFormat} pattern in this locale. */
  public String format(String pattern, Object[] args) {
    return new MessageFormat(pattern, locale).format(args == null ? new Object[0] : args);
  }
}
