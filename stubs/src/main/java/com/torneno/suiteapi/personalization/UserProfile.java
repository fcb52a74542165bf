// Host stand-in: the platform's user profile (a user with its locale).
package com.torneno.suiteapi.personalization;

import java.util.Locale;

public class UserProfile extends User {
  private final Locale locale;

  public UserProfile(String uuid, String username, String firstName, String lastName, String email, boolean sysAdmin,
      Locale locale) {
    super(uuid, username, firstName, lastName, email, sysAdmin);
    this.locale = locale;
  }

  public Locale getLocale() {
    return locale;
  }
}
