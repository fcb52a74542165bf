// Host stand-in: the portal designer's helpers that find the portals affected by changed objects.
package com.torneno.portaldesigner.functions.publish;

import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portaldesigner.searchserver.AffectedPortalsIndex;

import java.util.LinkedHashSet;
import java.util.Set;

public final class PortalReactionHelpers {
  private PortalReactionHelpers() {
  }

  /** The portals among the objects, and the portals the affected-portals index records as depending on them. */
  public static Set<TypedUuid> getSetOfAffectedPortals(Set<TypedUuid> objects, DesignObjectSearchService designObjectSearchService) {
    Set<TypedUuid> portals = new LinkedHashSet<>();
    for (TypedUuid o : objects) {
      if (o.getType() == IaType.PORTAL) {
        portals.add(o);
      }
    }
    for (String portalUuid : AffectedPortalsIndex.get().portalsAffectedBy(objects)) {
      portals.add(new TypedUuid(IaType.PORTAL, portalUuid));
    }
    return portals;
  }
}
