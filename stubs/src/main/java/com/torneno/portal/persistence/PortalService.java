// Host stand-in: the platform's portal service (reads the environment's portals).
package com.torneno.portal.persistence;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class PortalService {
  private final PortalStore store;

  public PortalService(PortalStore store) {
    this.store = store;
  }

  public List<Portal> getAll() {
    return store.all();
  }

  public long count() {
    return store.all().size();
  }

  /** Of the given portals, those meant to be published (to publish or republish). */
  public List<Portal> getPortalsToPublishFromUuids(Set<String> uuids) {
    return store.find(uuids).stream().filter(Portal::isPublished).collect(Collectors.toList());
  }

  /** Of the given portals, those not meant to be published (their web app must go). */
  public List<Portal> getPortalsToUnpublishFromUuids(Set<String> uuids) {
    return store.find(uuids).stream().filter(p -> !p.isPublished()).collect(Collectors.toList());
  }

  public Portal getByUuid(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException {
    if (uuid == null || uuid.isEmpty()) {
      throw new IllegalArgumentException("A portal uuid is required");
    }
    Portal portal = store.find(uuid);
    if (portal == null) {
      throw new ObjectNotFoundException("No portal with uuid " + uuid);
    }
    return portal;
  }
}
