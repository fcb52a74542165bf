// Host stand-in: the platform's user/group uuid converter (answers from the in-memory user directory).
package com.torneno.object.query.converter;

import com.torneno.ag.UserDirectory;
import com.torneno.suiteapi.personalization.UserProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class UserGroupConverterToUuid {
  private final UserDirectory directory;

  public UserGroupConverterToUuid(UserDirectory directory) {
    this.directory = directory;
  }

  /** Uuid to username of every given uuid that names an active user (every directory user is active). */
  public Map<String,String> getActiveUserNamesFromUuids(Set<String> uuids) {
    Map<String,String> names = new HashMap<>();
    for (String uuid : uuids) {
      UserProfile user = directory.getUserByUuid(uuid);
      if (user != null) {
        names.put(uuid, user.getUsername());
      }
    }
    return names;
  }
}
