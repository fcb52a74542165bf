// Host stand-in: the portal designer's kinds of affected-portals calculation requests.
package com.torneno.portaldesigner.manager;

public enum AffectedPortalsMessageType {
  /** Re-index the portals' precedents; publish nothing. */
  refreshIndexWithoutPublishing
}
