// Host stand-in: the platform's service context (who calls, in which locale).
package com.torneno.services;

import java.util.Locale;

public class ServiceContext {
  private final UserIdentity identity;
  private final Locale locale;

  public ServiceContext(String username, Locale locale) {
    this.identity = new UserIdentity(username);
    this.locale = locale == null ? Locale.US : locale;
  }

  public UserIdentity getIdentity() {
    return identity;
  }

  public Locale getLocale() {
    return locale;
  }

  /** The identity of the caller: its username. */
  public static class UserIdentity {
    private final String username;

    public UserIdentity(String username) {
      this.username = username;
    }

    public String getIdentity() {
      return username;
    }
  }
}
