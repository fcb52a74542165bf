// Host stand-in: one portal error-log entry as the monitoring view shows it.
package com.torneno.portal.errorlog;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PortalErrorLogEntryMonitoring {
  private final long timestamp;
  private final String errorCode;
  private final String portalName;
  private final String portalUuid;
  private final String message;
  private final String pageName;

  public PortalErrorLogEntryMonitoring(long timestamp, String errorCode, String portalName, String portalUuid,
    String message, String pageName) {
    this.timestamp = timestamp;
    this.errorCode = errorCode;
    this.portalName = portalName;
    this.portalUuid = portalUuid;
    this.message = message;
    this.pageName = pageName;
  }

  /** From the list form of {@link #toList()} (numbers of any kind for the timestamp). */
  public PortalErrorLogEntryMonitoring(List<?> list) {
    this(((Number) list.get(0)).longValue(), (String) list.get(1), (String) list.get(2), (String) list.get(3),
      (String) list.get(4), (String) list.get(5));
  }

  /** [timestamp ms, errorCode, portalName, portalUuid, message, pageName] */
  public List<Object> toList() {
    return new ArrayList<>(Arrays.asList(timestamp, errorCode, portalName, portalUuid, message, pageName));
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getPortalName() {
    return portalName;
  }

  public String getPortalUuid() {
    return portalUuid;
  }

  public String getMessage() {
    return message;
  }

  public String getPageName() {
    return pageName;
  }

  /** Each entry as a map {timestamp, error_code, portal_name, portal_uuid, message, page_name}. */
  public static ImmutableDictionary[] getErrorLogEntryListAsImmutableDictionaryList(List<PortalErrorLogEntryMonitoring> entries) {
    ImmutableDictionary[] out = new ImmutableDictionary[entries.size()];
    for (int i = 0; i < out.length; i++) {
      PortalErrorLogEntryMonitoring e = entries.get(i);
      Map<String,Value> map = new LinkedHashMap<>();
      map.put("timestamp", Type.TIMESTAMP.valueOf(Type.timestampOf(e.timestamp)));
      map.put("error_code", text(e.errorCode));
      map.put("portal_name", text(e.portalName));
      map.put("portal_uuid", text(e.portalUuid));
      map.put("message", text(e.message));
      map.put("page_name", text(e.pageName));
      out[i] = ImmutableDictionary.of(map);
    }
    return out;
  }

  private static Value text(String s) {
    return s == null ? Type.STRING.nullValue() : Type.STRING.valueOf(s);
  }

  @Override
  public String toString() {
    return "PortalErrorLogEntryMonitoring" + toList();
  }
}
