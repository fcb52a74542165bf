// Host stand-in: the portal designer's requests to recalculate affected portals (carried out here right away).
package com.torneno.portaldesigner.manager;

import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalStore;
import com.torneno.portaldesigner.searchserver.AffectedPortalsIndex;
import com.torneno.portaldesigner.searchserver.PortalPrecedents;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AffectedPortalsCalculationMessageSender {
  private static final Logger LOG = LoggerFactory.getLogger(AffectedPortalsCalculationMessageSender.class);

  private final PortalStore portalStore;
  private final AffectedPortalsIndex index;

  public AffectedPortalsCalculationMessageSender(PortalStore portalStore, AffectedPortalsIndex index) {
    this.portalStore = portalStore;
    this.index = index;
  }

  /**
   * Recalculates the precedents of the given portals and of the portals the index records as depending on the given
   * other objects, and re-indexes them.
   */
  public void calculateAffectedPortals(AffectedPortalsMessageType messageType, Set<TypedUuid> objects, String username,
    long requestedTs, Map<String,?> context) {
    Set<String> portalUuids = new LinkedHashSet<>();
    Set<TypedUuid> others = new LinkedHashSet<>();
    for (TypedUuid o : objects) {
      if (o.getType() == IaType.PORTAL) {
        portalUuids.add(o.getUuid());
      } else {
        others.add(o);
      }
    }
    portalUuids.addAll(index.portalsAffectedBy(others));
    LOG.info("{} requested by {} at {} for portals {}", messageType, username, requestedTs, portalUuids);
    for (String portalUuid : portalUuids) {
      Portal portal = portalStore.find(portalUuid);
      if (portal == null) {
        index.reindex(portalUuid, new LinkedHashSet<>());
      } else {
        index.reindex(portalUuid, PortalPrecedents.of(portal).getPrecedents());
      }
    }
  }
}
