// Host stand-in: the portal designer's unpublishing of a portal (takes its web app down).
package com.torneno.portaldesigner.functions.publish;

import com.torneno.core.expr.portable.Value;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalStore;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.type.cdt.value.PortalDto;

import java.util.Locale;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnpublishPortalDesignObjectReaction {
  private static final Logger LOG = LoggerFactory.getLogger(UnpublishPortalDesignObjectReaction.class);

  private final PortalStore portalStore;
  private final PortalAdministrationService portalAdministrationService;

  public UnpublishPortalDesignObjectReaction(PortalStore portalStore, PortalAdministrationService portalAdministrationService) {
    this.portalStore = portalStore;
    this.portalAdministrationService = portalAdministrationService;
  }

  /**
   * Takes the portal's web app down and marks the portal unpublished.
   *
   * @return a map {success, isFailWhale, portalPublishInfo {lastFullUrl, serverlessWebappUuid}, errorMessage}
   */
  public Value unpublishPortal(PortalDto portalDto, Locale locale, Optional<String> productMetricsSourceKey, String username) {
    Portal portal = portalStore.find(portalDto.getUuid());
    if (portal == null) {
      return PortalPublishingManager.result(false, false, null, "No portal with uuid " + portalDto.getUuid());
    }
    boolean hadWebapp = portalAdministrationService.remove(portal);
    portal.setPublished(false);
    LOG.info("Portal {} unpublished by {} (web app was {})", portal, username, hadWebapp ? "up" : "already down");
    return PortalPublishingManager.result(true, false, portal, null);
  }
}
