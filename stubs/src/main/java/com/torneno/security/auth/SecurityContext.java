// Host stand-in: the platform's security context of the current user.
package com.torneno.security.auth;

public class SecurityContext {
  private final String username;
  private final String userUuid;

  public SecurityContext(String username, String userUuid) {
    this.username = username;
    this.userUuid = userUuid;
  }

  public String getUsername() {
    return username;
  }

  public String getUserUuid() {
    return userUuid;
  }
}
