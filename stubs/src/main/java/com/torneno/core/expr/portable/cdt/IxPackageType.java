// Host stand-in: the kind of an import package, as detected from its contents.
package com.torneno.core.expr.portable.cdt;

public enum IxPackageType {
  /** A whole application (the package holds an application definition). */
  APPLICATION,
  /** A patch of the objects of one application. */
  CURRENT_APP_PATCH,
  /** A patch whose objects belong to several applications. */
  CROSS_APP_PATCH,
  /** A patch that names no application. */
  PATCH,
  /** Not detectable (no package, not a zip, or unreadable). */
  UNKNOWN
}
