// Host stand-in: the platform's provider of the site's locale settings.
package com.torneno.ap2.portal;

import com.torneno.suiteapi.portal.GlobalizationService;

import java.util.Locale;
import java.util.function.Supplier;

public class SiteLocaleSettingsProvider implements Supplier<SiteLocaleSettingsProvider.SiteLocaleSettings> {
  private final GlobalizationService globalizationService;

  public SiteLocaleSettingsProvider(GlobalizationService globalizationService) {
    this.globalizationService = globalizationService;
  }

  /** The site's locale settings as they are now. */
  @Override
  public SiteLocaleSettings get() {
    return new SiteLocaleSettings(globalizationService.getPrimaryLocale());
  }

  public static class SiteLocaleSettings {
    private final Locale primaryLocale;

    SiteLocaleSettings(Locale primaryLocale) {
      this.primaryLocale = primaryLocale;
    }

    public Locale getPrimaryLocale() {
      return primaryLocale;
    }
  }
}
