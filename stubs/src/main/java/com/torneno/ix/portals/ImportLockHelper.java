// Host stand-in: a lock that keeps portal auto-publishing away from portals while an import runs; released on close.
package com.torneno.ix.portals;

import java.util.Set;

public interface ImportLockHelper extends AutoCloseable {
  /** Portals that auto-publishing leaves alone when the lock is released (the import publishes them itself). */
  void setPortalsToIgnore(Set<String> portalUuids);

  @Override
  void close();
}
