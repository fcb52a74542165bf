// Host stand-in: the platform's user profile service (answers from the in-memory user directory).
package com.torneno.suiteapi.personalization;

import com.torneno.ag.UserDirectory;

public class UserProfileService {
  private final UserDirectory directory;

  public UserProfileService(UserDirectory directory) {
    this.directory = directory;
  }

  /** The profile of the user with that username, or null. */
  public UserProfile getUser(String username) {
    return directory.getUserByUsername(username);
  }

  /** The profile of the user with that uuid, or null. */
  public UserProfile getUserByUuid(String uuid) {
    return directory.getUserByUuid(uuid);
  }
}
