// Host stand-in: the platform's callable that runs its work as a given user (on any thread).
package com.torneno.object;

import java.util.concurrent.Callable;

import com.torneno.security.auth.SpringSecurityContextHelper;

public class SpringSecurityCallable<T> implements Callable<T> {
  private final String username;
  private final Callable<T> callable;

  public SpringSecurityCallable(String username, Callable<T> callable) {
    this.username = username;
    this.callable = callable;
  }

  @Override
  public T call() throws Exception {
    return SpringSecurityContextHelper.runAsWithException(username, callable);
  }
}
