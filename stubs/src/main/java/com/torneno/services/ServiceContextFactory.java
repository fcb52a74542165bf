// Host stand-in: the platform's factory of service contexts.
package com.torneno.services;

import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Locale;

public final class ServiceContextFactory {
  private ServiceContextFactory() {
  }

  /** A context of the administrator (settings {@code admin.user}), in US English. */
  public static ServiceContext getAdministratorServiceContext() {
    return new ServiceContext(SpringSecurityContextHelper.getAdministratorUsername(), Locale.US);
  }

  /** A context of this thread's current user in that user's locale. */
  public static ServiceContext getCurrentServiceContext() {
    return new ServiceContext(SpringSecurityContextHelper.getCurrentUsername(), SpringSecurityContextHelper.getCurrentUserLocale());
  }
}
