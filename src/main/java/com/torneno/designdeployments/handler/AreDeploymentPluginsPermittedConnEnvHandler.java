/*
 * Reports to a connected environment whether this node allows plugin deployments, following the
 * same flow as the DDL check. The plugin permission-check message handler is taken from the
 * DeploymentManager. Then, as admin, shouldAllowPluginDeployments is read and handed, wrapped in
 * an AtomicBoolean, with the caller's environment id to that handler, which writes the response.
 * Admin rights come from an injected SecurityEscalator rather than a static helper, and it guards
 * both the check and the error path. On any exception the failure is logged with the caller's
 * environment name and the status becomes 500.
 */
package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.DeploymentPluginPermissionCheckMessageHandler;
import com.torneno.security.auth.SecurityEscalator;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This connected environments API handler handles checking if plugin deployments are permitted on the remote node
 */
public class AreDeploymentPluginsPermittedConnEnvHandler implements ConnectedEnvironmentsHandler {

  private static final Logger LOG = LoggerFactory.getLogger(AreDeploymentPluginsPermittedConnEnvHandler.class);

  /**
   * Single capability equal to the base path; returned only as a copy from getCapabilities.
   */
  private static final String[] HANDLER_CAPABILITIES = new String[] {
          DeploymentHandlerType.ARE_PLUGINS_PERMITTED_HANDLER_ID.getHandlerId()
  };

  private final DeploymentManager deploymentManager;
  /**
   * Supplies admin rights for both the permission check and the error logging, so neither runs
   * with the caller's own rights.
   */
  private final SecurityEscalator securityEscalator;

  public AreDeploymentPluginsPermittedConnEnvHandler(final DeploymentManager deploymentManager,
                                                     final SecurityEscalator securityEscalator) {
    this.deploymentManager = deploymentManager;
    this.securityEscalator = securityEscalator;
  }

  @Override
  public String getBasePath() {
    return DeploymentHandlerType.ARE_PLUGINS_PERMITTED_HANDLER_ID.getHandlerId();
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public String[] getCapabilities() {
    return Arrays.copyOf(HANDLER_CAPABILITIES, HANDLER_CAPABILITIES.length);
  }

  @Override
  public void handleRequest(final HttpServletRequest request,
                            final HttpServletResponse response,
                            final ConnectedEnvironmentAuthenticationContext authenticationContext) {

    // Fetched outside the try because the catch block needs its handler id for the log line.
    DeploymentPluginPermissionCheckMessageHandler messageHandler = deploymentManager.getDeploymentPluginPermissionCheckMessageHandler();

    try {
      securityEscalator.runAsAdminWithException(() -> {
        final boolean arePluginsPermitted = deploymentManager.shouldAllowPluginDeployments();

        // The message handler owns the response format; this class only decides the boolean and
        // the environment id it is tied to.
        messageHandler.updateHttpResponse(
                response,
                new AtomicBoolean(arePluginsPermitted),
                authenticationContext.getConnectedEnvironment().getId());
        // Returned only to fit the callable signature of runAsAdminWithException; the result is
        // discarded.
        return arePluginsPermitted;
      });
    } catch (Exception e) {
      // Covers failures from the permission check and from writing the response alike, leaving a
      // 500 with no body from this method.
      securityEscalator.runAsAdmin(() -> {
        LOG.error("Failed to process the deployment request [" + messageHandler.getHandlerId()
                + "] sent from the connected environment '" + authenticationContext.getConnectedEnvironment().getName() + "': " + e.getMessage()
                , e);
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      });
    }
  }
}
