// Host stand-in: the expression engine's lookup of localized texts in resource bundles.
package com.torneno.core.expr.fn.text;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the text of a key from the properties bundle (base name with dots, e.g.
 * {@code text.java.com.torneno.core.design-deployments.resources} is the class-path resource
 * {@code text/java/com/torneno/core/design-deployments/resources[_<locale>].properties}) and formats it
 * with {@link MessageFormat}. A missing bundle or key gives the key itself.
 */
public final class ResourceFromBundleAppianInternal {
  private static final Logger LOG = LoggerFactory.getLogger(ResourceFromBundleAppianInternal.class);

  private ResourceFromBundleAppianInternal() {
  }

  public static String getInternationalizedValue(String bundleName, String key, Locale locale, Object... args) {
    Locale effectiveLocale = locale == null ? Locale.US : locale;
    String pattern;
    try {
      ResourceBundle bundle = ResourceBundle.getBundle(bundleName, effectiveLocale,
          ResourceFromBundleAppianInternal.class.getClassLoader(),
          ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
      pattern = bundle.getString(key);
    } catch (MissingResourceException e) {
      LOG.warn("No text for key {} in bundle {} ({})", key, bundleName, effectiveLocale);
      return key;
    }
    MessageFormat format = new MessageFormat(pattern, effectiveLocale);
    return format.format(args == null ? new Object[0] : args);
  }
}
