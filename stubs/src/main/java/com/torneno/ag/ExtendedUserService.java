// Host stand-in: the platform's extended user service (answers from the in-memory user directory).
package com.torneno.ag;

import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.personalization.User;
import com.torneno.suiteapi.personalization.UserProfile;

public class ExtendedUserService {
  private final UserDirectory directory;

  public ExtendedUserService(UserDirectory directory) {
    this.directory = directory;
  }

  /** The user with that username, or null. */
  public User getUser(String username) {
    return directory.getUserByUsername(username);
  }

  /** The username of the user with that uuid; the uuid itself when no user has it (as the platform does). */
  public String getUsernameByUuid(String uuid) {
    UserProfile user = directory.getUserByUuid(uuid);
    return user == null ? uuid : user.getUsername();
  }

  /** Display names in the order of the uuids; null for an unknown uuid. */
  public String[] getUserDisplayNamesByUuids(String[] uuids) {
    String[] names = new String[uuids.length];
    for (int i = 0; i < uuids.length; i++) {
      UserProfile user = directory.getUserByUuid(uuids[i]);
      names[i] = user == null ? null : user.getDisplayName();
    }
    return names;
  }

  /**
   * The users in the order of the uuids, as a {@code UserProfile[]} (so also a {@code User[]}); a null
   * slot and result code {@link ResultList#NOT_FOUND} for an unknown uuid. Never throws for unknown uuids.
   */
  public ResultList getUsersListFromUuidsSafe(String[] uuids) {
    UserProfile[] users = new UserProfile[uuids.length];
    Integer[] codes = new Integer[uuids.length];
    for (int i = 0; i < uuids.length; i++) {
      users[i] = directory.getUserByUuid(uuids[i]);
      codes[i] = users[i] == null ? ResultList.NOT_FOUND : ResultList.FOUND;
    }
    return new ResultList(users, codes);
  }
}
