// Host stand-in: the platform's user (a directory entry with the system-administrator flag).
package com.torneno.suiteapi.personalization;

public class User extends UserBase {
  private final boolean sysAdmin;

  public User(String uuid, String username, String firstName, String lastName, String email, boolean sysAdmin) {
    super(uuid, username, firstName, lastName, email);
    this.sysAdmin = sysAdmin;
  }

  public boolean isSysAdmin() {
    return sysAdmin;
  }
}
