// Host stand-in: the portal designer's publishing of a portal (puts its web app up).
package com.torneno.portaldesigner.functions.publish;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalStore;
import com.torneno.portal.persistence.PublishReason;
import com.torneno.portaldesigner.searchserver.PortalPrecedents;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.type.cdt.value.PortalDto;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalPublishingManager {
  private static final Logger LOG = LoggerFactory.getLogger(PortalPublishingManager.class);

  static final Type<Record> PUBLISH_INFO_TYPE = Type.record(new QName(Type.NAMESPACE, "PortalPublishInfo"),
    new String[] {"lastFullUrl", "serverlessWebappUuid"}, new Type<?>[] {Type.STRING, Type.STRING});

  private final PortalStore portalStore;
  private final PortalAdministrationService portalAdministrationService;

  public PortalPublishingManager(PortalStore portalStore, PortalAdministrationService portalAdministrationService) {
    this.portalStore = portalStore;
    this.portalAdministrationService = portalAdministrationService;
  }

  /**
   * Publishes the portal: its web app goes up at its url and the portal counts as published. A portal without a url
   * fails; one whose named precedents are missing goes up showing its error page (fail whale). The observer learns the
   * portal's precedents. With {@code validateOnly} nothing changes. {@code expectedVersionUuid} and
   * {@code auditDetails} are optional and not used here.
   *
   * @return a map {success, isFailWhale, portalPublishInfo {lastFullUrl, serverlessWebappUuid}, errorMessage}
   */
  public Value publishPortal(PortalDto portalDto, ImmutableDictionary branding, Locale locale,
    Optional<String> productMetricsSourceKey, boolean validateOnly, String expectedVersionUuid,
    Optional<PublishObserver> publishObserver, String username, Map<String,String> auditDetails, PublishReason reason) {
    Portal portal = portalStore.find(portalDto.getUuid());
    if (portal == null) {
      return result(false, false, null, "No portal with uuid " + portalDto.getUuid());
    }
    String fullUrl = portal.getFullUrl();
    if (fullUrl == null) {
      return result(false, false, null, "Portal \"" + portal.getDisplayName() + "\" has no URL");
    }
    PortalPrecedents precedents = PortalPrecedents.of(portal);
    boolean failWhale = !precedents.getMissing().isEmpty();
    String errorMessage = failWhale ? "Missing precedents: " + String.join(", ", precedents.getMissing()) : null;
    if (validateOnly) {
      return result(!failWhale, failWhale, null, errorMessage);
    }
    portalAdministrationService.deploy(portal, fullUrl, failWhale);
    portal.setPublished(true);
    portal.getPublishInfo().setLastFullUrl(fullUrl);
    LOG.info("Portal {} published at {} by {} ({}, branding keys {}){}", portal, fullUrl, username, reason,
      branding == null ? "[]" : Arrays.toString(branding.getKeys()), failWhale ? ": " + errorMessage : "");
    publishObserver.ifPresent(o -> o.onPublish(portal.getUuid(), precedents.getPrecedents()));
    return result(!failWhale, failWhale, portal, errorMessage);
  }

  static Value result(boolean success, boolean failWhale, Portal portal, String errorMessage) {
    Map<String,Value> map = new LinkedHashMap<>();
    map.put("success", success ? Value.TRUE : Value.FALSE);
    map.put("isFailWhale", failWhale ? Value.TRUE : Value.FALSE);
    if (portal != null) {
      Map<String,Object> info = new LinkedHashMap<>();
      info.put("lastFullUrl", portal.getPublishInfo().getLastFullUrl());
      info.put("serverlessWebappUuid", portal.getPublishInfo().getServerlessWebappUuid());
      map.put("portalPublishInfo", PUBLISH_INFO_TYPE.valueOf(Record.of(PUBLISH_INFO_TYPE, info)));
    }
    map.put("errorMessage", errorMessage == null ? Type.STRING.nullValue() : Type.STRING.valueOf(errorMessage));
    return Type.MAP.valueOf(ImmutableDictionary.of(map));
  }
}
