// Host stand-in: the platform's bean that gives the current user's security context.
package com.torneno.security.auth;

public class SecurityContextProvider {
  /** The context of this thread's current user (at the time of the call). */
  public SecurityContext get() {
    return new SecurityContext(SpringSecurityContextHelper.getCurrentUsername(), SpringSecurityContextHelper.getCurrentUserUuid());
  }
}
