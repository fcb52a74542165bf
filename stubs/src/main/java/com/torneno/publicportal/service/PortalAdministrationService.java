// Host stand-in: the platform's portal administration service (the web apps that serve published portals).
package com.torneno.publicportal.service;

import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.publicportal.service.data.PortalDetails;
import com.torneno.publicportal.service.data.PortalStatus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Keeps one web app per published portal; a published portal of the seed data starts with an active web app. */
public class PortalAdministrationService {
  private static final Logger LOG = LoggerFactory.getLogger(PortalAdministrationService.class);

  private final Map<String,PortalDetails> webapps = new ConcurrentHashMap<>();

  public PortalAdministrationService(PortalService portalService) {
    for (Portal portal : portalService.getAll()) {
      if (portal.isPublished()) {
        deploy(portal, portal.getFullUrl(), false);
      }
    }
  }

  /** The web app with that uuid, or null when there is none. */
  public PortalDetails getPortal(String serverlessWebappUuid) {
    return serverlessWebappUuid == null ? null : webapps.get(serverlessWebappUuid);
  }

  /** Puts the portal's web app up at that url (showing the error page when {@code failWhale}). */
  public PortalDetails deploy(Portal portal, String url, boolean failWhale) {
    String webappUuid = portal.getPublishInfo().getServerlessWebappUuid();
    PortalDetails details = new PortalDetails(webappUuid, portal.getUuid(), url,
      failWhale ? PortalStatus.ACTIVE_FAIL_WHALE : PortalStatus.ACTIVE, System.currentTimeMillis());
    webapps.put(webappUuid, details);
    LOG.info("Portal web app {} of {} is {} at {}", webappUuid, portal, details.getStatus(), url);
    return details;
  }

  /** Takes the portal's web app down; returns whether there was one. */
  public boolean remove(Portal portal) {
    String webappUuid = portal.getPublishInfo().getServerlessWebappUuid();
    boolean existed = webapps.remove(webappUuid) != null;
    LOG.info("Portal web app {} of {} removed (existed: {})", webappUuid, portal, existed);
    return existed;
  }
}
