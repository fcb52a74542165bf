// Host stand-in: the portal designer's affected-portals index (precedent object -> portals depending on it).
package com.torneno.portaldesigner.searchserver;

import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalStore;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Built once from every portal's precedents at first use; afterwards it changes only when a portal is re-indexed, so
 * it can fall behind the portals' true precedents (objects imported later) until it is refreshed.
 */
public final class AffectedPortalsIndex {
  private static final Logger LOG = LoggerFactory.getLogger(AffectedPortalsIndex.class);
  private static volatile AffectedPortalsIndex current;

  private final Map<TypedUuid,Set<String>> portalsByPrecedent = new LinkedHashMap<>();

  private AffectedPortalsIndex() {
  }

  /** The index of this JVM's environment, built on first use. */
  public static AffectedPortalsIndex get() {
    AffectedPortalsIndex i = current;
    if (i == null) {
      synchronized (AffectedPortalsIndex.class) {
        if (current == null) {
          AffectedPortalsIndex built = new AffectedPortalsIndex();
          for (Portal portal : PortalStore.get().all()) {
            built.reindex(portal.getUuid(), PortalPrecedents.of(portal).getPrecedents());
          }
          current = built;
        }
        i = current;
      }
    }
    return i;
  }

  /** Replaces what the index holds for the portal by these precedents. */
  public synchronized void reindex(String portalUuid, Set<TypedUuid> precedents) {
    portalsByPrecedent.values().forEach(portals -> portals.remove(portalUuid));
    for (TypedUuid precedent : precedents) {
      portalsByPrecedent.computeIfAbsent(precedent, k -> new LinkedHashSet<>()).add(portalUuid);
    }
    portalsByPrecedent.values().removeIf(Set::isEmpty);
    LOG.info("Affected-portals index: portal {} has {} precedents", portalUuid, precedents.size());
  }

  /** One entry per indexed precedent of any of the portals, each with all the portals the index records for it. */
  public synchronized Set<AffectedPortals> byPortals(Collection<String> portalUuids) {
    Set<AffectedPortals> out = new LinkedHashSet<>();
    portalsByPrecedent.forEach((precedent, portals) -> {
      if (portals.stream().anyMatch(portalUuids::contains)) {
        out.add(new AffectedPortals(precedent, portals));
      }
    });
    return out;
  }

  /** The portals the index records as depending on any of these objects (matched by uuid). */
  public synchronized Set<String> portalsAffectedBy(Collection<TypedUuid> objects) {
    Set<String> uuids = new HashSet<>();
    objects.forEach(o -> uuids.add(o.getUuid()));
    return portalsDependingOn(uuids);
  }

  /** The portals the index records as depending on any of the objects with these uuids. */
  public synchronized Set<String> portalsDependingOn(Collection<String> uuids) {
    Set<String> out = new LinkedHashSet<>();
    portalsByPrecedent.forEach((precedent, portals) -> {
      if (uuids.contains(precedent.getUuid())) {
        out.addAll(portals);
      }
    });
    return out;
  }
}
