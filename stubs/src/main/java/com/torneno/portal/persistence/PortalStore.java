// Host stand-in: the platform's store of portal design objects (one environment's portals, from the seed data).
package com.torneno.portal.persistence;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.torneno.host.Settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The portals of this environment, read once from the seed section "portals". Portal state (published, publish
 * info) changes in memory through publish and unpublish.
 */
public final class PortalStore {
  private static final Logger LOG = LoggerFactory.getLogger(PortalStore.class);
  private static volatile PortalStore current;

  private final Map<String,Portal> portals = new LinkedHashMap<>();

  private PortalStore(JsonArray seed) {
    for (JsonElement e : seed) {
      Portal p = Portal.fromSeed(e.getAsJsonObject());
      portals.put(p.getUuid(), p);
    }
    LOG.info("Loaded {} portals", portals.size());
  }

  /** The store of this JVM's environment, loaded on first use. */
  public static PortalStore get() {
    PortalStore s = current;
    if (s == null) {
      synchronized (PortalStore.class) {
        if (current == null) {
          current = new PortalStore(Settings.get().seed("portals"));
        }
        s = current;
      }
    }
    return s;
  }

  /** The portal with that uuid, or null. */
  public synchronized Portal find(String uuid) {
    return uuid == null ? null : portals.get(uuid);
  }

  public synchronized List<Portal> all() {
    return Collections.unmodifiableList(new ArrayList<>(portals.values()));
  }

  public synchronized List<Portal> find(Collection<String> uuids) {
    List<Portal> out = new ArrayList<>();
    for (Portal p : portals.values()) {
      if (uuids.contains(p.getUuid())) {
        out.add(p);
      }
    }
    return out;
  }
}
