// Host stand-in: builds the context of an expression evaluation.
package com.torneno.core.expr;

import java.util.Locale;
import java.util.TimeZone;

import com.torneno.core.expr.portable.common.Session;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.services.ServiceContext;

/**
 * {@code AppianScriptContextBuilder.init().username("jdoe").locale(Locale.US).timeZone(tz).build()}, or
 * {@code init().serviceContext(sc).build()} to take the user and locale of a service context. Defaults:
 * the thread's current user (security context) and that user's locale, time zone UTC.
 */
public final class AppianScriptContextBuilder {
  private String username;
  private Locale locale;
  private TimeZone timeZone;

  private AppianScriptContextBuilder() {
  }

  public static AppianScriptContextBuilder init() {
    return new AppianScriptContextBuilder();
  }

  /** The user and locale of the service context. */
  public AppianScriptContextBuilder serviceContext(ServiceContext serviceContext) {
    this.username = serviceContext.getIdentity() == null ? null : serviceContext.getIdentity().getIdentity();
    this.locale = serviceContext.getLocale();
    return this;
  }

  public AppianScriptContextBuilder username(String username) {
    this.username = username;
    return this;
  }

  public AppianScriptContextBuilder locale(Locale locale) {
    this.locale = locale;
    return this;
  }

  public AppianScriptContextBuilder timeZone(TimeZone timeZone) {
    this.timeZone = timeZone;
    return this;
  }

  public AppianScriptContext build() {
    String effectiveUsername = username == null ? SpringSecurityContextHelper.getCurrentUsername() : username;
    Locale effectiveLocale = locale == null ? SpringSecurityContextHelper.getCurrentUserLocale() : locale;
    return new AppianScriptContext(effectiveUsername, effectiveLocale, new Session(timeZone, effectiveLocale));
  }
}
