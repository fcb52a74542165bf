// Host stand-in: the platform's locale helpers (text direction).
package com.torneno.common;

import java.util.Locale;
import java.util.Set;

public final class I18nUtils {
  /** Languages written right to left (with the old codes Java may still use for Hebrew and Yiddish). */
  private static final Set<String> RTL_LANGUAGES = Set.of("ar", "he", "iw", "fa", "ur", "yi", "ji", "ps", "dv", "ug", "sd", "ckb");

  private I18nUtils() {
  }

  public static boolean isRtl(Locale locale) {
    return locale != null && RTL_LANGUAGES.contains(locale.getLanguage());
  }
}
