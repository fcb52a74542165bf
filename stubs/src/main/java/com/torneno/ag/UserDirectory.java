// Host stand-in: the platform's user and group directory, in memory from the seed data ("users", "groups").
package com.torneno.ag;

import com.torneno.host.Settings;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.UserProfile;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One directory per environment (JVM). Usernames are matched without regard to case, as the
 * platform does.
 */
public final class UserDirectory {
  private static final Logger LOG = LoggerFactory.getLogger(UserDirectory.class);
  private static volatile UserDirectory instance;

  private final Map<String,UserProfile> usersByUuid = new LinkedHashMap<>();
  private final Map<String,UserProfile> usersByUsername = new LinkedHashMap<>();
  private final Map<Long,Group> groupsById = new LinkedHashMap<>();
  private final Map<String,Group> groupsByUuid = new LinkedHashMap<>();

  private UserDirectory(Settings settings) {
    for (JsonElement e : settings.seed("users")) {
      JsonObject u = e.getAsJsonObject();
      String tag = text(u, "locale");
      UserProfile user = new UserProfile(text(u, "uuid"), text(u, "username"), text(u, "firstName"),
          text(u, "lastName"), text(u, "email"), u.has("sysAdmin") && u.get("sysAdmin").getAsBoolean(),
          tag == null ? null : Locale.forLanguageTag(tag));
      usersByUuid.put(user.getUuid(), user);
      usersByUsername.put(key(user.getUsername()), user);
    }
    for (JsonElement e : settings.seed("groups")) {
      JsonObject g = e.getAsJsonObject();
      Set<String> members = new LinkedHashSet<>();
      if (g.has("members")) {
        for (JsonElement m : g.getAsJsonArray("members")) {
          UserProfile member = usersByUsername.get(key(m.getAsString()));
          if (member == null) {
            LOG.warn("Group {} names the unknown user {}; it is left out", text(g, "name"), m.getAsString());
          } else {
            members.add(member.getUsername());
          }
        }
      }
      Group group = new Group(g.get("id").getAsLong(), text(g, "uuid"), text(g, "name"), members);
      groupsById.put(group.getId(), group);
      groupsByUuid.put(group.getUuid(), group);
    }
    LOG.info("User directory: {} users, {} groups", usersByUuid.size(), groupsById.size());
  }

  public static UserDirectory get() {
    UserDirectory d = instance;
    if (d == null) {
      synchronized (UserDirectory.class) {
        if (instance == null) {
          instance = new UserDirectory(Settings.get());
        }
        d = instance;
      }
    }
    return d;
  }

  private static String text(JsonObject o, String field) {
    JsonElement v = o.get(field);
    return v == null || v.isJsonNull() ? null : v.getAsString();
  }

  private static String key(String username) {
    return username == null ? null : username.toLowerCase(Locale.ROOT);
  }

  /** The user with that username, or null. */
  public UserProfile getUserByUsername(String username) {
    return username == null ? null : usersByUsername.get(key(username));
  }

  /** The user with that uuid, or null. */
  public UserProfile getUserByUuid(String uuid) {
    return uuid == null ? null : usersByUuid.get(uuid);
  }

  /** Whether the user exists and is a system administrator. */
  public boolean isSysAdmin(String username) {
    UserProfile user = getUserByUsername(username);
    return user != null && user.isSysAdmin();
  }

  /** The group with that id, or null. */
  public Group getGroup(Long id) {
    return id == null ? null : groupsById.get(id);
  }

  /** The group with that uuid, or null. */
  public Group getGroupByUuid(String uuid) {
    return uuid == null ? null : groupsByUuid.get(uuid);
  }

  /** Whether the group exists and the user is one of its members. */
  public boolean isMember(String username, Long groupId) {
    Group group = getGroup(groupId);
    return group != null && username != null && group.getMemberUsernames().stream().anyMatch(username::equalsIgnoreCase);
  }
}
