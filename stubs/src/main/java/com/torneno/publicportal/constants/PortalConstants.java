// Host stand-in: the platform's portal constants.
package com.torneno.publicportal.constants;

import com.torneno.ix.Type;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public final class PortalConstants {
  /** The import types whose objects portals can depend on: every design-object type. */
  public static final List<Type<?,?,?>> SUPPORTED_IX_DEPENDENT_TYPES = Collections.unmodifiableList(
    Type.ALL_TYPES.stream().filter(Type::isDesignObject).collect(Collectors.toList()));

  private PortalConstants() {
  }
}
