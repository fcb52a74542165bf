// Host stand-in: the platform's security context (thread-local current user; run as a user or the administrator).
package com.torneno.security.auth;

import java.util.Locale;
import java.util.concurrent.Callable;

import com.torneno.ag.UserDirectory;
import com.torneno.host.Settings;
import com.torneno.suiteapi.personalization.UserProfile;

/**
 * The current user is kept per thread (a pool thread starts with none). {@code runAs...} switch it
 * for the call and restore the earlier user afterwards, also when the call throws. The
 * administrator is the user named by the setting {@code admin.user}.
 */
public final class SpringSecurityContextHelper {
  private static final String FALLBACK_ADMIN = "Administrator";
  private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

  private SpringSecurityContextHelper() {
  }

  /** The administrator's username: {@code admin.user} of the environment. */
  public static String getAdministratorUsername() {
    if (System.getProperty("env.settings") == null) {
      return FALLBACK_ADMIN;
    }
    return Settings.get().value("admin.user", FALLBACK_ADMIN);
  }

  /** Makes the user current on this thread (the start's {@code login}); null clears it. */
  public static void setCurrentUsername(String username) {
    if (username == null) {
      CURRENT_USER.remove();
    } else {
      CURRENT_USER.set(username);
    }
  }

  /** The current user's username, or null when this thread runs for no user. */
  public static String getCurrentUsername() {
    return CURRENT_USER.get();
  }

  /** The current user's uuid, or null when there is no current user or the directory does not know it. */
  public static String getCurrentUserUuid() {
    UserProfile user = currentProfile();
    return user == null ? null : user.getUuid();
  }

  /** The current user's locale (US when unknown). */
  public static Locale getCurrentUserLocale() {
    UserProfile user = currentProfile();
    return user == null || user.getLocale() == null ? Locale.US : user.getLocale();
  }

  public static boolean isCurrentUserSystemAdmin() {
    String username = getCurrentUsername();
    if (username == null) {
      return false;
    }
    if (username.equalsIgnoreCase(getAdministratorUsername())) {
      return true;
    }
    UserProfile user = currentProfile();
    return user != null && user.isSysAdmin();
  }

  private static UserProfile currentProfile() {
    String username = getCurrentUsername();
    // Without an environment (no settings) there is no user directory to ask.
    if (username == null || System.getProperty("env.settings") == null) {
      return null;
    }
    return UserDirectory.get().getUserByUsername(username);
  }

  public static <T> T runAsWithException(String username, Callable<T> callable) throws Exception {
    String previous = CURRENT_USER.get();
    setCurrentUsername(username);
    try {
      return callable.call();
    } finally {
      setCurrentUsername(previous);
    }
  }

  public static <T> T runAs(String username, Callable<T> callable) {
    try {
      return runAsWithException(username, callable);
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  public static void runAs(String username, Runnable runnable) {
    runAs(username, () -> {
      runnable.run();
      return null;
    });
  }

  public static <T> T runAsAdminWithException(Callable<T> callable) throws Exception {
    return runAsWithException(getAdministratorUsername(), callable);
  }

  public static <T> T runAsAdmin(Callable<T> callable) {
    return runAs(getAdministratorUsername(), callable);
  }

  public static void runAsAdmin(Runnable runnable) {
    runAs(getAdministratorUsername(), runnable);
  }
}
