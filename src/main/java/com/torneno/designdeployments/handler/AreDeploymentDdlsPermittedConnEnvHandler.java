/*
 * Reports to a connected environment whether this node runs database scripts during deployments.
 * handleRequest takes the DDL permission-check message handler from the DeploymentManager. Then,
 * as admin, it reads shouldExecuteDatabaseScripts and passes the answer, wrapped in an
 * AtomicBoolean, to that handler with the caller's environment id, and the handler writes the
 * response. Any exception from that block is logged with the caller's environment name and turns
 * the response into a 500. The base path and the single advertised capability are the same handler
 * id.
 */
package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.DeploymentDdlPermissionCheckMessageHandler;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This connected environments API handler handles checking if DDLs are permitted on the remote node.
 */
public class AreDeploymentDdlsPermittedConnEnvHandler implements ConnectedEnvironmentsHandler {

  private static final Logger LOG = LoggerFactory.getLogger(AreDeploymentDdlsPermittedConnEnvHandler.class);

  /**
   * The one capability advertised, equal to the base path; getCapabilities hands out a copy so
   * this shared static array cannot be altered by callers.
   */
  private static final String[] HANDLER_CAPABILITIES = new String[] {
      DeploymentHandlerType.ARE_DDLS_PERMITTED_HANDLER_ID.getHandlerId()
  };

  private final DeploymentManager deploymentManager;

  public AreDeploymentDdlsPermittedConnEnvHandler(final DeploymentManager deploymentManager) {
    this.deploymentManager = deploymentManager;
  }

  @Override
  public String getBasePath() {
    return DeploymentHandlerType.ARE_DDLS_PERMITTED_HANDLER_ID.getHandlerId();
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

    // Obtained before the try so the catch block can still put this handler's id into the log
    // message.
    DeploymentDdlPermissionCheckMessageHandler deploymentDdlPermissionCheckMessageHandler = deploymentManager.getDeploymentDdlPermissionCheckMessageHandler();

    try {
      SpringSecurityContextHelper.runAsAdminWithException(() -> {
        boolean areDdlsPermitted = deploymentManager.shouldExecuteDatabaseScripts();

        // The response body is written by the message handler, not here; the id passed is the
        // caller's own environment id from the authentication context.
        deploymentDdlPermissionCheckMessageHandler.updateHttpResponse(
            response,
            new AtomicBoolean(areDdlsPermitted),
            authenticationContext.getConnectedEnvironment().getId());
        // The value only satisfies the callable form of runAsAdminWithException; handleRequest
        // does not use it.
        return areDdlsPermitted;
      });
    } catch (Exception e) {
      // Any exception from the admin block lands here, including one raised while writing the
      // response; this method writes no body on failure.
      SpringSecurityContextHelper.runAsAdmin(() -> {
        LOG.error("Failed to process the deployment request [" + deploymentDdlPermissionCheckMessageHandler.getHandlerId()
            + "] sent from the connected environment '" + authenticationContext.getConnectedEnvironment().getName() + "': " + e.getMessage()
            , e);
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      });
    }
  }

}
