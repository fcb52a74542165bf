// Host stand-in: one entry of the affected-portals index: a precedent object and the portals that depend on it.
package com.torneno.portaldesigner.searchserver;

import com.torneno.ix.analysis.index.TypedUuid;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class AffectedPortals {
  private final TypedUuid typedUuid;
  private final Set<String> affectedPortalUuids;

  public AffectedPortals(TypedUuid typedUuid, Set<String> affectedPortalUuids) {
    this.typedUuid = typedUuid;
    this.affectedPortalUuids = Collections.unmodifiableSet(new LinkedHashSet<>(affectedPortalUuids));
  }

  public TypedUuid getTypedUuid() {
    return typedUuid;
  }

  public Set<String> getAffectedPortalUuids() {
    return affectedPortalUuids;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof AffectedPortals)) {
      return false;
    }
    AffectedPortals that = (AffectedPortals) o;
    return typedUuid.equals(that.typedUuid) && affectedPortalUuids.equals(that.affectedPortalUuids);
  }

  @Override
  public int hashCode() {
    return Objects.hash(typedUuid, affectedPortalUuids);
  }

  @Override
  public String toString() {
    return "AffectedPortals[" + typedUuid + " -> " + affectedPortalUuids + "]";
  }
}
