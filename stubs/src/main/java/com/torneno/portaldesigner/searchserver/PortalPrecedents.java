// Host stand-in: the portal designer's calculation of the design objects a portal depends on.
package com.torneno.portaldesigner.searchserver;

import com.torneno.host.DesignObjectStore;
import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.ix.analysis.index.IaType;
import com.torneno.ix.analysis.index.TypedUuid;
import com.torneno.portal.persistence.Portal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A portal's precedents as they are now: the objects its seed data names, or else every object of its application in
 * the design-object store (portals excluded). Named objects the store lacks are missing.
 */
public final class PortalPrecedents {
  private final Set<TypedUuid> precedents;
  private final List<String> missing;

  private PortalPrecedents(Set<TypedUuid> precedents, List<String> missing) {
    this.precedents = Collections.unmodifiableSet(precedents);
    this.missing = Collections.unmodifiableList(missing);
  }

  public static PortalPrecedents of(Portal portal) {
    DesignObjectStore store = DesignObjectStore.get();
    List<DesignObjectStore.DesignObject> objects = new ArrayList<>();
    List<String> missing = new ArrayList<>();
    if (portal.getDeclaredPrecedents() != null) {
      for (String uuid : portal.getDeclaredPrecedents()) {
        DesignObjectStore.DesignObject o = store.getObject(uuid);
        if (o == null) {
          missing.add(uuid);
        } else {
          objects.add(o);
        }
      }
    } else if (portal.getApplicationUuid() != null) {
      objects.addAll(store.getObjectsOfApplication(portal.getApplicationUuid()));
    }
    Set<TypedUuid> precedents = new LinkedHashSet<>();
    for (DesignObjectStore.DesignObject o : objects) {
      TypedUuid t = typedUuidOf(o);
      if (t != null && t.getType() != IaType.PORTAL && !o.uuid.equals(portal.getUuid())) {
        precedents.add(t);
      }
    }
    return new PortalPrecedents(precedents, missing);
  }

  /** The index form of a stored object, null when its type is not one the index knows. */
  static TypedUuid typedUuidOf(DesignObjectStore.DesignObject o) {
    com.torneno.core.expr.portable.Type coreType =
      CoreTypeIxTypeMapping.coreTypeOf(o.type, CoreTypeIxTypeMapping.ixTypeOf(o.type));
    IaType iaType = coreType == null ? null : IaType.valueOfTypeId(coreType.getTypeId());
    return iaType == null ? null : new TypedUuid(iaType, o.uuid);
  }

  public Set<TypedUuid> getPrecedents() {
    return precedents;
  }

  /** Named precedents that the store does not hold. */
  public List<String> getMissing() {
    return missing;
  }
}
