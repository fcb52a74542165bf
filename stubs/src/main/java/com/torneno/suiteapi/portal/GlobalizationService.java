// Host stand-in: the platform's globalization service (the site's locales).
package com.torneno.suiteapi.portal;

import com.torneno.host.Settings;

import java.util.Locale;

/** The site's primary locale is the setting {@code site.locale} (e.g. {@code en_US}), else US English. */
public class GlobalizationService {

  /** The site's primary locale. */
  public Locale getPrimaryLocale() {
    String tag = Settings.get().value("site.locale");
    if (tag == null || tag.isBlank()) {
      return Locale.US;
    }
    return Locale.forLanguageTag(tag.trim().replace('_', '-'));
  }
}
