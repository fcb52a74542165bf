// Host stand-in: the portal designer's function that reads a portal's branding.
package com.torneno.portaldesigner.functions.designer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalStore;
import com.torneno.type.cdt.value.PortalDto;

import java.util.LinkedHashMap;
import java.util.Map;

public class GetBrandingMap {

  /** The portal's branding (seed field "branding", text by key; empty when it has none). */
  public ImmutableDictionary getBranding(PortalDto portalDto) throws ScriptException {
    Portal portal = PortalStore.get().find(portalDto.getUuid());
    if (portal == null) {
      throw new ScriptException("No portal with uuid " + portalDto.getUuid());
    }
    JsonObject branding = portal.getBranding();
    Map<String,Value> map = new LinkedHashMap<>();
    for (Map.Entry<String,JsonElement> e : branding.entrySet()) {
      map.put(e.getKey(), e.getValue().isJsonNull() ? Type.STRING.nullValue() : Type.STRING.valueOf(e.getValue().getAsString()));
    }
    return ImmutableDictionary.of(map);
  }
}
