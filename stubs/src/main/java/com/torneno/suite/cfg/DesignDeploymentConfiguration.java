// Host stand-in: the platform's deployment settings (governance, reviewers, scripts, plug-ins, deployment user).
package com.torneno.suite.cfg;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.host.Settings;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Reads {@code governance.required}, {@code governance.required.external}, {@code reviewer.group},
 * {@code execute.db.scripts}, {@code allow.plugin.deployments} and {@code deployment.user} of the
 * environment.
 */
public class DesignDeploymentConfiguration extends AbstractConfiguration {

  public DesignDeploymentConfiguration() {
    super("", true);
  }

  /** Whether incoming deployments wait for a review. */
  public boolean isGovernanceRequired() {
    return getBoolean("governance.required", false);
  }

  /** Whether incoming deployments from external systems wait for a review. */
  public boolean isGovernanceRequiredForExternal() {
    return getBoolean("governance.required.external", false);
  }

  public boolean shouldExecuteDatabaseScripts() {
    return getBoolean("execute.db.scripts", false);
  }

  public boolean shouldAllowPluginDeployments() {
    return getBoolean("allow.plugin.deployments", false);
  }

  /**
   * The id of the reviewer group: {@code reviewer.group} is a group id, or the uuid or name of a
   * group of the seed data. Null when not set or no such group.
   */
  public Integer getReviewerGroup() {
    String group = getString("reviewer.group");
    if (group == null) {
      return null;
    }
    if (group.matches("\\d+")) {
      return Integer.valueOf(group);
    }
    for (JsonElement element : Settings.get().seed("groups")) {
      JsonObject seedGroup = element.getAsJsonObject();
      if (group.equals(text(seedGroup, "uuid")) || group.equals(text(seedGroup, "name"))) {
        return seedGroup.get("id").getAsInt();
      }
    }
    return null;
  }

  /**
   * The uuid of the user that runs deployments: {@code deployment.user} (a username or a uuid of the
   * seed data), else the administrator {@code admin.user}. A name the seed data does not know is
   * returned as it is (the caller then finds no such user).
   */
  public String getDeploymentUserUuid() {
    String user = getString("deployment.user");
    if (user == null) {
      user = Settings.get().value("admin.user", "");
    }
    for (JsonElement element : Settings.get().seed("users")) {
      JsonObject seedUser = element.getAsJsonObject();
      if (user.equals(text(seedUser, "uuid")) || user.equalsIgnoreCase(text(seedUser, "username"))) {
        return text(seedUser, "uuid");
      }
    }
    return user;
  }

  private static String text(JsonObject object, String field) {
    JsonElement value = object.get(field);
    return value == null || value.isJsonNull() ? null : value.getAsString();
  }
}
