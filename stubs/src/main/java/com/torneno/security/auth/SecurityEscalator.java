// Host stand-in: the platform's bean that runs work as the administrator.
package com.torneno.security.auth;

import java.util.concurrent.Callable;

public class SecurityEscalator {
  public <T> T runAsAdmin(Callable<T> callable) {
    return SpringSecurityContextHelper.runAsAdmin(callable);
  }

  public void runAsAdmin(Runnable runnable) {
    SpringSecurityContextHelper.runAsAdmin(runnable);
  }

  public <T> T runAsAdminWithException(Callable<T> callable) throws Exception {
    return SpringSecurityContextHelper.runAsAdminWithException(callable);
  }
}
