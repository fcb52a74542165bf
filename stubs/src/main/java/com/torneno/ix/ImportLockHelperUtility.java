// Host stand-in: the import engine's source of portal auto-publishing locks (implemented by the module).
package com.torneno.ix;

import com.torneno.ix.portals.ImportLockHelper;

public interface ImportLockHelperUtility {
  ImportLockHelper getLockHelper(boolean shouldApplyLock);
}
