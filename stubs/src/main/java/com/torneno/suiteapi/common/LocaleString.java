// Host stand-in: the platform's text with one value per locale.
package com.torneno.suiteapi.common;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LocaleString {
  private final Map<Locale,String> values = new LinkedHashMap<>();

  public LocaleString() {
  }

  public LocaleString(Locale locale, String value) {
    put(locale, value);
  }

  public void put(Locale locale, String value) {
    values.put(locale, value);
  }

  /** The text in exactly that locale, or null. */
  public String get(Locale locale) {
    return values.get(locale);
  }

  public Set<Locale> getLocales() {
    return values.keySet();
  }

  @Override
  public String toString() {
    return values.isEmpty() ? "" : values.values().iterator().next();
  }
}
