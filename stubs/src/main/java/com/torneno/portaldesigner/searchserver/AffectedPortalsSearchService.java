// Host stand-in: the portal designer's search over the affected-portals index.
package com.torneno.portaldesigner.searchserver;

import java.util.Set;

public class AffectedPortalsSearchService {
  private final AffectedPortalsIndex index;

  public AffectedPortalsSearchService(AffectedPortalsIndex index) {
    this.index = index;
  }

  /** Every indexed precedent of these portals, each with the portals the index records for it. */
  public Set<AffectedPortals> getAffectedPortalsByPortalUuids(Set<String> portalUuids) {
    return index.byPortals(portalUuids);
  }
}
