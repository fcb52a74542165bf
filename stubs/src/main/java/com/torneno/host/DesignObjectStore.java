// Host stand-in: the design objects and applications of one environment (seeded from the seed data, kept in memory).
package com.torneno.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The environment's design-object store. Seed sections: "applications" (id, uuid, name, prefix, administrators),
 * "objects" (uuid, type, name, version, application) and, optionally, "packages" (uuid, name, application,
 * objects: [object uuids]) for exports of a shared package. Import writes into it; export and inspect read it.
 */
public final class DesignObjectStore {
  private static final Logger LOG = LoggerFactory.getLogger(DesignObjectStore.class);
  private static volatile DesignObjectStore instance;

  private final Map<String,Application> applications = new LinkedHashMap<>();
  private final Map<String,DesignObject> objects = new LinkedHashMap<>();
  private final Map<String,SharedPackage> packages = new LinkedHashMap<>();
  private final AtomicLong nextId = new AtomicLong(1000);

  /** The store of this JVM's environment, seeded on first use. */
  public static DesignObjectStore get() {
    DesignObjectStore s = instance;
    if (s == null) {
      synchronized (DesignObjectStore.class) {
        if (instance == null) {
          DesignObjectStore created = new DesignObjectStore();
          created.seed(Settings.get());
          instance = created;
        }
        s = instance;
      }
    }
    return s;
  }

  private void seed(Settings settings) {
    for (JsonElement e : settings.seed("applications")) {
      JsonObject o = e.getAsJsonObject();
      Long id = o.has("id") ? o.get("id").getAsLong() : null;
      Application app = new Application(id == null ? nextId.incrementAndGet() : id, text(o, "uuid"), text(o, "name"),
          text(o, "prefix"), strings(o.getAsJsonArray("administrators")));
      applications.put(app.uuid, app);
      nextId.accumulateAndGet(app.id, Math::max);
    }
    for (JsonElement e : settings.seed("objects")) {
      JsonObject o = e.getAsJsonObject();
      DesignObject obj = new DesignObject(nextId.incrementAndGet(), text(o, "uuid"), text(o, "type"), text(o, "name"),
          o.has("version") ? o.get("version").getAsString() : "1", text(o, "application"), 0L);
      objects.put(obj.uuid, obj);
    }
    for (JsonElement e : settings.seed("packages")) {
      JsonObject o = e.getAsJsonObject();
      SharedPackage p = new SharedPackage(text(o, "uuid"), text(o, "name"), text(o, "application"), strings(o.getAsJsonArray("objects")));
      packages.put(p.uuid, p);
    }
    LOG.info("Design-object store seeded: {} applications, {} objects, {} packages", applications.size(), objects.size(), packages.size());
  }

  private static String text(JsonObject o, String key) {
    JsonElement e = o.get(key);
    return e == null || e.isJsonNull() ? null : e.getAsString();
  }

  private static List<String> strings(JsonArray a) {
    List<String> out = new ArrayList<>();
    if (a != null) {
      a.forEach(e -> out.add(e.getAsString()));
    }
    return out;
  }

  public synchronized Application getApplication(String uuid) {
    return uuid == null ? null : applications.get(uuid);
  }

  public synchronized List<Application> getApplications() {
    return new ArrayList<>(applications.values());
  }

  public synchronized DesignObject getObject(String uuid) {
    return uuid == null ? null : objects.get(uuid);
  }

  public synchronized List<DesignObject> getObjects() {
    return new ArrayList<>(objects.values());
  }

  /** The objects whose application is the given one, in store order. */
  public synchronized List<DesignObject> getObjectsOfApplication(String appUuid) {
    List<DesignObject> out = new ArrayList<>();
    for (DesignObject o : objects.values()) {
      if (appUuid != null && appUuid.equals(o.application)) {
        out.add(o);
      }
    }
    return out;
  }

  public synchronized SharedPackage getPackage(String uuid) {
    return uuid == null ? null : packages.get(uuid);
  }

  /** Creates or updates an application; the id and administrators of an existing one are kept. */
  public synchronized Application putApplication(String uuid, String name, String prefix) {
    Application old = applications.get(uuid);
    Application app = old == null
        ? new Application(nextId.incrementAndGet(), uuid, name, prefix, Collections.emptyList())
        : new Application(old.id, uuid, name, prefix == null ? old.prefix : prefix, old.administrators);
    applications.put(uuid, app);
    return app;
  }

  /** Creates or updates an object as an import does: the version becomes the imported version. */
  public synchronized DesignObject putObject(String uuid, String type, String name, String version, String application) {
    DesignObject old = objects.get(uuid);
    DesignObject obj = new DesignObject(old == null ? nextId.incrementAndGet() : old.id, uuid, type, name, version,
        application == null && old != null ? old.application : application, System.currentTimeMillis());
    if (old != null) {
      obj.history.addAll(old.history);
    }
    obj.history.add(version);
    objects.put(uuid, obj);
    return obj;
  }

  /** Puts back an object as it was before an import (rollback), or removes it when it did not exist. */
  public synchronized void restore(String uuid, DesignObject before) {
    if (before == null) {
      objects.remove(uuid);
    } else {
      objects.put(uuid, before);
    }
  }

  public synchronized void restoreApplication(String uuid, Application before) {
    if (before == null) {
      applications.remove(uuid);
    } else {
      applications.put(uuid, before);
    }
  }

  /** Sets the application of an object; returns false when the object is unknown. */
  public synchronized boolean setApplication(String objectUuid, String appUuid) {
    DesignObject o = objects.get(objectUuid);
    if (o == null) {
      return false;
    }
    DesignObject moved = new DesignObject(o.id, o.uuid, o.type, o.name, o.version, appUuid, o.modifiedAt);
    moved.history.addAll(o.history);
    objects.put(objectUuid, moved);
    return true;
  }

  public static final class Application {
    public final long id;
    public final String uuid;
    public final String name;
    public final String prefix;
    public final List<String> administrators;

    Application(long id, String uuid, String name, String prefix, List<String> administrators) {
      this.id = id;
      this.uuid = uuid;
      this.name = name;
      this.prefix = prefix;
      this.administrators = Collections.unmodifiableList(new ArrayList<>(administrators));
    }
  }

  public static final class DesignObject {
    public final long id;
    public final String uuid;
    /** The type as given (an IX type name such as "ProcessModel", or a content kind such as "Constant"). */
    public final String type;
    public final String name;
    public final String version;
    public final String application;
    /** Last change in ms (0 for seeded objects). */
    public final long modifiedAt;
    /** Every version the object has had here, oldest first. */
    final List<String> history = new ArrayList<>();

    DesignObject(long id, String uuid, String type, String name, String version, String application, long modifiedAt) {
      this.id = id;
      this.uuid = uuid;
      this.type = type;
      this.name = name;
      this.version = version;
      this.application = application;
      this.modifiedAt = modifiedAt;
      if (modifiedAt == 0L) {
        history.add(version);
      }
    }

    /** True when the object here once had the given version (an older or the current one). */
    public boolean hadVersion(String v) {
      return history.contains(v);
    }
  }

  public static final class SharedPackage {
    public final String uuid;
    public final String name;
    public final String application;
    public final List<String> objectUuids;

    SharedPackage(String uuid, String name, String application, List<String> objectUuids) {
      this.uuid = uuid;
      this.name = name;
      this.application = application;
      this.objectUuids = Collections.unmodifiableList(new ArrayList<>(objectUuids));
    }
  }
}
