// Host stand-in: the platform's group service (answers from the in-memory user directory).
package com.torneno.suiteapi.personalization;

import com.torneno.ag.UserDirectory;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

public class GroupService {
  protected final UserDirectory directory;

  public GroupService(UserDirectory directory) {
    this.directory = directory;
  }

  /** Whether the user is a member of the group; InvalidGroupException when there is no such group. */
  public boolean isUserMember(String username, Long groupId) throws InvalidGroupException, PrivilegeException {
    requireGroup(groupId);
    return directory.isMember(username, groupId);
  }

  protected Group requireGroup(Long groupId) throws InvalidGroupException {
    Group group = directory.getGroup(groupId);
    if (group == null) {
      throw new InvalidGroupException("No group with id " + groupId);
    }
    return group;
  }
}
