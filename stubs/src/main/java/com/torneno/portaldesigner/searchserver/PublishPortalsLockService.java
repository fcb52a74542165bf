// Host stand-in: the portal designer's lock that holds automatic portal publishing back while imports run.
package com.torneno.portaldesigner.searchserver;

import com.torneno.host.DesignObjectStore;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalStore;

import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * While at least one holder has the lock, automatic publishing of portals is held back: the published portals that
 * depend on objects changed (imported) while the lock was held are handed to the last holder to release it. A lock
 * whose heartbeat is older than {@link #EXPIRY_MS} counts as released when it is next taken.
 */
public class PublishPortalsLockService {
  private static final Logger LOG = LoggerFactory.getLogger(PublishPortalsLockService.class);
  static final long EXPIRY_MS = 20 * 60 * 1000;

  private int holders;
  private long lockedSinceMs;
  private long heartbeatMs;

  public synchronized void acquire() {
    if (holders > 0 && System.currentTimeMillis() - heartbeatMs > EXPIRY_MS) {
      LOG.warn("Publish lock expired without release ({} holders); taking it over", holders);
      holders = 0;
    }
    if (holders == 0) {
      lockedSinceMs = System.currentTimeMillis();
    }
    holders++;
    heartbeatMs = System.currentTimeMillis();
    LOG.info("Publish lock acquired ({} holders)", holders);
  }

  /**
   * Releases one hold; when it was the last, returns the published portals that depend on (or are) objects changed since
   * the lock was taken, else an empty set.
   */
  public synchronized Set<String> release() {
    if (holders > 0) {
      holders--;
    }
    LOG.info("Publish lock released ({} holders left)", holders);
    if (holders > 0) {
      return new LinkedHashSet<>();
    }
    return publishedPortalsDependingOnObjectsChangedSince(lockedSinceMs);
  }

  private static Set<String> publishedPortalsDependingOnObjectsChangedSince(long sinceMs) {
    Set<String> changed = new LinkedHashSet<>();
    for (DesignObjectStore.DesignObject o : DesignObjectStore.get().getObjects()) {
      if (o.modifiedAt >= sinceMs) {
        changed.add(o.uuid);
      }
    }
    Set<String> portals = new LinkedHashSet<>(changed);
    portals.addAll(AffectedPortalsIndex.get().portalsDependingOn(changed));
    Set<String> out = new LinkedHashSet<>();
    for (Portal p : PortalStore.get().find(portals)) {
      if (p.isPublished()) {
        out.add(p.getUuid());
      }
    }
    return out;
  }

  public synchronized void updateHeartbeat() {
    if (holders == 0) {
      LOG.debug("Publish lock heartbeat while the lock is not held");
      return;
    }
    heartbeatMs = System.currentTimeMillis();
  }
}
