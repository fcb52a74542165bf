// Host stand-in: the platform's locale helpers (choosing the closest translation).
package com.torneno.common;

import com.torneno.suiteapi.common.LocaleString;

import java.util.Locale;

public final class LocaleUtils {
  private LocaleUtils() {
  }

  /**
   * The text of the locale closest to the wanted one: the same locale, else one with the same
   * language and country, else the same language, else English, else the first one there is; null
   * when the text has no locale at all.
   */
  public static String getClosestLocale(Locale wanted, LocaleString text) {
    if (text == null || text.getLocales().isEmpty()) {
      return null;
    }
    if (wanted != null) {
      if (text.getLocales().contains(wanted)) {
        return text.get(wanted);
      }
      for (Locale locale : text.getLocales()) {
        if (locale.getLanguage().equals(wanted.getLanguage()) && locale.getCountry().equals(wanted.getCountry())) {
          return text.get(locale);
        }
      }
      for (Locale locale : text.getLocales()) {
        if (locale.getLanguage().equals(wanted.getLanguage())) {
          return text.get(locale);
        }
      }
    }
    for (Locale locale : text.getLocales()) {
      if (locale.getLanguage().equals(Locale.ENGLISH.getLanguage())) {
        return text.get(locale);
      }
    }
    return text.get(text.getLocales().iterator().next());
  }
}
