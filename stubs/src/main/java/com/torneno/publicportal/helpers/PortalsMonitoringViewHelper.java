// Host stand-in: the platform's portal monitoring view helper (collects and shapes the portals' monitoring data).
package com.torneno.publicportal.helpers;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.torneno.applications.ExtendedApplicationService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.host.Settings;
import com.torneno.portal.logs.PortalLogAccessHelper;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalStore;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.publicportal.service.data.PortalDetails;
import com.torneno.publicportal.service.data.PortalStatus;
import com.torneno.suiteapi.content.Content;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class PortalsMonitoringViewHelper {
  private static final long DAY_MS = 24L * 60 * 60 * 1000;

  private final PortalService portalService;
  private final PortalAdministrationService portalAdministrationService;
  private final PortalLogAccessHelper portalLogAccessHelper;

  public PortalsMonitoringViewHelper(PortalService portalService, PortalAdministrationService portalAdministrationService,
    PortalLogAccessHelper portalLogAccessHelper) {
    this.portalService = portalService;
    this.portalAdministrationService = portalAdministrationService;
    this.portalLogAccessHelper = portalLogAccessHelper;
  }

  /** The uuids of the portals of the application with that id (none when there is no such application). */
  public static List<String> getPortalsByAppId(ExtendedApplicationService extendedApplicationService, Long appId) {
    Content app = extendedApplicationService.getItem(appId);
    if (app == null) {
      return new ArrayList<>();
    }
    return PortalStore.get().all().stream().filter(p -> app.getUuid().equals(p.getApplicationUuid()))
      .map(Portal::getUuid).collect(Collectors.toList());
  }

  /**
   * The metrics of the known portals among the uuids: web app status, errors of the last {@code timeWindowDays} days
   * and the portal's own metrics.
   */
  public PortalMonitoringViewMetricsData getPortalMonitoringViewData(int timeWindowDays, List<String> portalUuids)
    throws IOException {
    long end = System.currentTimeMillis();
    long start = end - timeWindowDays * DAY_MS;
    List<PortalMonitoringViewMetrics> list = new ArrayList<>();
    for (Portal portal : portalService.getAll()) {
      if (!portalUuids.contains(portal.getUuid())) {
        continue;
      }
      String webappUuid = portal.getPublishInfo().getServerlessWebappUuid();
      PortalDetails details = portalAdministrationService.getPortal(webappUuid);
      PortalStatus status = details == null ? PortalStatus.DELETED : details.getStatus();
      Map<String,Object> metrics = new LinkedHashMap<>();
      for (Map.Entry<String,JsonElement> e : portal.getMetrics().entrySet()) {
        metrics.put(e.getKey(), plain(e.getValue()));
      }
      list.add(new PortalMonitoringViewMetrics(portal.getUuid(), portal.getDisplayName(),
        details == null ? null : details.getUrl(), status.name(),
        portalLogAccessHelper.countErrorLogEntries(webappUuid, start, end), metrics));
    }
    return new PortalMonitoringViewMetricsData(true, Settings.get().value("env.name"), list);
  }

  private static Object plain(JsonElement e) {
    if (!e.isJsonPrimitive()) {
      return e.isJsonNull() ? null : e.toString();
    }
    JsonPrimitive p = e.getAsJsonPrimitive();
    if (p.isBoolean()) {
      return p.getAsBoolean();
    }
    if (p.isNumber()) {
      double d = p.getAsDouble();
      return d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE ? (Object) p.getAsLong() : (Object) d;
    }
    return p.getAsString();
  }

  /**
   * The data as a map {success, site_id, portals: [{portal_uuid, portal_name, url, status, error_count, metrics}]}.
   */
  public static Value transformPortalMonitoringViewDataIntoSailTypes(PortalMonitoringViewMetricsData data) {
    List<PortalMonitoringViewMetrics> metricsList = data.getPortalMonitoringViewMetricsList();
    ImmutableDictionary[] portals = new ImmutableDictionary[metricsList == null ? 0 : metricsList.size()];
    for (int i = 0; i < portals.length; i++) {
      PortalMonitoringViewMetrics m = metricsList.get(i);
      Map<String,Value> metrics = new LinkedHashMap<>();
      m.getMetrics().forEach((k, v) -> metrics.put(k, valueOf(v)));
      Map<String,Value> portal = new LinkedHashMap<>();
      portal.put("portal_uuid", valueOf(m.getPortalUuid()));
      portal.put("portal_name", valueOf(m.getPortalName()));
      portal.put("url", valueOf(m.getUrl()));
      portal.put("status", valueOf(m.getStatus()));
      portal.put("error_count", valueOf(m.getErrorCount()));
      portal.put("metrics", Type.MAP.valueOf(ImmutableDictionary.of(metrics)));
      portals[i] = ImmutableDictionary.of(portal);
    }
    Map<String,Value> map = new LinkedHashMap<>();
    map.put("success", Boolean.TRUE.equals(data.getSuccess()) ? Value.TRUE : Value.FALSE);
    map.put("site_id", valueOf(data.getSiteId()));
    map.put("portals", Type.LIST_OF_MAP.valueOf(portals));
    return Type.MAP.valueOf(ImmutableDictionary.of(map));
  }

  private static Value valueOf(Object o) {
    if (o == null) {
      return Type.STRING.nullValue();
    }
    if (o instanceof Boolean) {
      return (Boolean) o ? Value.TRUE : Value.FALSE;
    }
    if (o instanceof Number) {
      Number n = (Number) o;
      if ((n instanceof Long || n instanceof Integer) && n.longValue() >= Integer.MIN_VALUE && n.longValue() <= Integer.MAX_VALUE) {
        return Type.INTEGER.valueOf(n.intValue());
      }
      return Type.DOUBLE.valueOf(n.doubleValue());
    }
    return Type.STRING.valueOf(o.toString());
  }
}
