// Host stand-in: the platform's portal design object (uuid, name, url, application, published state, publish info).
package com.torneno.portal.persistence;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torneno.host.Settings;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Portal {
  private final String uuid;
  private final String name;
  private final String url;
  private final String applicationUuid;
  private final JsonObject branding;
  private final JsonObject metrics;
  private final List<ErrorLogEntry> errorLogs;
  private final List<String> declaredPrecedents;
  private final PublishInfo publishInfo;
  private volatile boolean published;

  Portal(String uuid, String name, String url, String applicationUuid, boolean published, String webappUuid,
    JsonObject branding, JsonObject metrics, List<ErrorLogEntry> errorLogs, List<String> declaredPrecedents) {
    this.uuid = uuid;
    this.name = name;
    this.url = url;
    this.applicationUuid = applicationUuid;
    this.published = published;
    this.branding = branding;
    this.metrics = metrics;
    this.errorLogs = errorLogs;
    this.declaredPrecedents = declaredPrecedents;
    this.publishInfo = new PublishInfo(webappUuid, published ? getFullUrl() : null);
  }

  /**
   * Seed fields: uuid, name, url, application, published, errorLogs [{timestamp, errorCode, message, pageName?}],
   * metrics {...}; optional: webappUuid (else derived from the portal uuid), branding {...}, precedents [object uuids]
   * (else the portal depends on the objects of its application).
   */
  static Portal fromSeed(JsonObject o) {
    String uuid = o.get("uuid").getAsString();
    String webappUuid = o.has("webappUuid") ? o.get("webappUuid").getAsString()
      : UUID.nameUUIDFromBytes(("webapp:" + uuid).getBytes(StandardCharsets.UTF_8)).toString();
    List<ErrorLogEntry> logs = new ArrayList<>();
    if (o.has("errorLogs")) {
      for (JsonElement e : o.getAsJsonArray("errorLogs")) {
        JsonObject l = e.getAsJsonObject();
        logs.add(new ErrorLogEntry(l.get("timestamp").getAsLong(), text(l, "errorCode"), text(l, "message"),
          text(l, "pageName")));
      }
    }
    List<String> precedents = null;
    if (o.has("precedents")) {
      precedents = new ArrayList<>();
      for (JsonElement e : o.getAsJsonArray("precedents")) {
        precedents.add(e.getAsString());
      }
    }
    return new Portal(uuid, text(o, "name"), text(o, "url"), text(o, "application"),
      o.has("published") && o.get("published").getAsBoolean(), webappUuid,
      o.has("branding") ? o.getAsJsonObject("branding") : new JsonObject(),
      o.has("metrics") ? o.getAsJsonObject("metrics") : new JsonObject(), Collections.unmodifiableList(logs),
      precedents == null ? null : Collections.unmodifiableList(precedents));
  }

  private static String text(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  public String getUuid() {
    return uuid;
  }

  public String getDisplayName() {
    return name;
  }

  public String getUrl() {
    return url;
  }

  /** The url as given when absolute, else relative to the environment's url (setting env.url); null without a url. */
  public String getFullUrl() {
    if (url == null || url.trim().isEmpty()) {
      return null;
    }
    String u = url.trim();
    if (u.contains("://")) {
      return u;
    }
    return Settings.get().value("env.url", "").replaceAll("/+$", "") + "/" + u.replaceAll("^/+", "");
  }

  public String getApplicationUuid() {
    return applicationUuid;
  }

  /** Whether the portal is meant to be published (its design state). */
  public boolean isPublished() {
    return published;
  }

  public void setPublished(boolean published) {
    this.published = published;
  }

  public PublishInfo getPublishInfo() {
    return publishInfo;
  }

  public JsonObject getBranding() {
    return branding.deepCopy();
  }

  public JsonObject getMetrics() {
    return metrics.deepCopy();
  }

  /** The error-log entries of the seed data. */
  public List<ErrorLogEntry> getErrorLogs() {
    return errorLogs;
  }

  /** The object uuids named in the seed data, or null when the portal depends on its application's objects. */
  public List<String> getDeclaredPrecedents() {
    return declaredPrecedents;
  }

  @Override
  public String toString() {
    return "Portal[" + uuid + " \"" + name + "\"]";
  }

  /** Where the portal's web app lives. */
  public static class PublishInfo {
    private final String serverlessWebappUuid;
    private volatile String lastFullUrl;

    PublishInfo(String serverlessWebappUuid, String lastFullUrl) {
      this.serverlessWebappUuid = serverlessWebappUuid;
      this.lastFullUrl = lastFullUrl;
    }

    public String getServerlessWebappUuid() {
      return serverlessWebappUuid;
    }

    /** The url of the last publish, null if never published. */
    public String getLastFullUrl() {
      return lastFullUrl;
    }

    public void setLastFullUrl(String lastFullUrl) {
      this.lastFullUrl = lastFullUrl;
    }
  }

  /** One error-log entry of the seed data. */
  public static class ErrorLogEntry {
    private final long timestamp;
    private final String errorCode;
    private final String message;
    private final String pageName;

    ErrorLogEntry(long timestamp, String errorCode, String message, String pageName) {
      this.timestamp = timestamp;
      this.errorCode = errorCode;
      this.message = message;
      this.pageName = pageName;
    }

    public long getTimestamp() {
      return timestamp;
    }

    public String getErrorCode() {
      return errorCode;
    }

    public String getMessage() {
      return message;
    }

    public String getPageName() {
      return pageName;
    }
  }
}
