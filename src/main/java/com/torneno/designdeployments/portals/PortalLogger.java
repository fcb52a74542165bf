/*
 * Sink for per-portal deployment messages, given as a message key plus parameters at a diagnostic
 * level.
 */
package com.torneno.designdeployments.portals;

import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.ix.diagnostics.Diagnostic;

public interface PortalLogger {

    void log(DeploymentPortal deploymentPortal, Diagnostic.Level level, String messageKey, String[] params);

}
