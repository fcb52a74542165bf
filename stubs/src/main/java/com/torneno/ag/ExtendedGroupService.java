// Host stand-in: the platform's extended group service (answers from the in-memory user directory).
package com.torneno.ag;

import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupService;

import java.util.LinkedHashSet;
import java.util.Set;

public class ExtendedGroupService extends GroupService {

  public ExtendedGroupService(UserDirectory directory) {
    super(directory);
  }

  /** The group with that uuid; InvalidGroupException when there is none. */
  public Group getGroup(String uuid) throws InvalidGroupException {
    Group group = directory.getGroupByUuid(uuid);
    if (group == null) {
      throw new InvalidGroupException("No group with uuid " + uuid);
    }
    return group;
  }

  /**
   * The member usernames of all the groups, flattened into one list: the result always holds exactly
   * one array (empty for no groups). Groups hold only users here, so there are no nested groups to
   * expand; {@code unlimited} has nothing more to include.
   */
  public String[][] getMemberUsernamesUnlimitedFlatten(Long[] groupIds, boolean unlimited)
      throws InvalidGroupException, PrivilegeException {
    Set<String> members = new LinkedHashSet<>();
    for (Long id : groupIds) {
      members.addAll(requireGroup(id).getMemberUsernames());
    }
    return new String[][] {members.toArray(new String[0])};
  }
}
