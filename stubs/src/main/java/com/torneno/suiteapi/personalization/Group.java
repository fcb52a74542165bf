// Host stand-in: the platform's group (id, uuid, name, member usernames).
package com.torneno.suiteapi.personalization;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Immutable group record; the constructor copies member usernames into an unmodifiable,
 * order-keeping set.
 */
public class Group {
  private final Long id;
  private final String uuid;
  private final String name;
  private final Set<String> memberUsernames;

  public Group(Long id, String uuid, String name, Set<String> memberUsernames) {
    this.id = id;
    this.uuid = uuid;
    this.name = name;
    this.memberUsernames = Collections.unmodifiableSet(new LinkedHashSet<>(memberUsernames));
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public Set<String> getMemberUsernames() {
    return memberUsernames;
  }
}
