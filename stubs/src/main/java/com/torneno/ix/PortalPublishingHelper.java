// Host stand-in: the import engine's hook for publishing the portals an import affected (implemented by the module).
package com.torneno.ix;

import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.ix.diagnostics.ImportDiagnostics;
import com.torneno.portals.LogAndStatusHelper;

public interface PortalPublishingHelper {
  void performPortalPublish(Deployment deployment, ImportDiagnostics diagnostics, LogAndStatusHelper logAndStatusHelper,
      String usernameForAuditLog);
}
