/*
 * Answers a connected environment's question of whether this node trusts it for deployments.
 * handleRequest takes the caller's environment id from the authentication context, not from the
 * request. As admin, it asks the DeploymentManager whether that id is trusted, and the trust-check
 * message handler writes the boolean into the response. Besides its handler id, the class
 * advertises a deploymentVersion capability, so callers can see which transit marshaller version
 * this node uses. Errors are logged with the caller's environment name and answered with a 500.
 */
package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.DeploymentTrustCheckMessageHandler;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This connected environments API handler handles checking if the caller is trusted from the recipient.
 */
public class AreDeploymentsTrustedConnEnvHandler implements ConnectedEnvironmentsHandler {
  /**
   * Built from the "deploymentVersion:" prefix followed by the marshaller's CURRENT_VERSION, so
   * the advertised value follows that constant without edits here.
   */
  public static final String DEPLOYMENT_VERSION = "deploymentVersion:" + DeploymentVersionedTransitMarshaller.CURRENT_VERSION;

  private static final Logger LOG = LoggerFactory.getLogger(AreDeploymentsTrustedConnEnvHandler.class);

  /**
   * Two capabilities, the handler id and the version string, while the base path is only the
   * handler id; the trailing comma is legal Java and adds no element.
   */
  private static final String[] HANDLER_CAPABILITIES = new String[] {
      DeploymentHandlerType.ARE_DEPLOYMENTS_TRUSTED_HANDLER_ID.getHandlerId(),
      DEPLOYMENT_VERSION,
  };

  private final DeploymentManager deploymentManager;

  public AreDeploymentsTrustedConnEnvHandler(final DeploymentManager deploymentManager) {
    this.deploymentManager = deploymentManager;
  }

  @Override
  public String getBasePath() {
    return DeploymentHandlerType.ARE_DEPLOYMENTS_TRUSTED_HANDLER_ID.getHandlerId();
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
    // Taken before the try so its handler id is available to the error log in the catch.
    DeploymentTrustCheckMessageHandler deploymentTrustCheckMessageHandler = deploymentManager.getDeploymentTrustCheckMessageHandler();

    try {
      SpringSecurityContextHelper.runAsAdminWithException(() -> {
        // The trust question is always about the authenticated caller itself, so the request body
        // and parameters play no part in the answer.
        Long sourceEnv = authenticationContext.getConnectedEnvironment().getId();
        boolean isTrusted = deploymentManager.isRemoteEnvironmentTrusted(sourceEnv);

        // The same id used for the trust lookup is passed to the message handler, keeping the
        // answer tied to the environment it was computed for.
        deploymentTrustCheckMessageHandler.updateHttpResponse(
            response,
            new AtomicBoolean(isTrusted),
            sourceEnv);
        // Satisfies the callable form only; handleRequest ignores the returned value.
        return isTrusted;
      });
    } catch (Exception e) {
      // Any exception from the lookup or the response writing ends here as a 500, with no body
      // written by this method.
      SpringSecurityContextHelper.runAsAdmin(() -> {
        LOG.error("Failed to process the deployment request [" + deploymentTrustCheckMessageHandler.getHandlerId()
            + "] sent from the connected environment '" + authenticationContext.getConnectedEnvironment().getName() + "': " + e.getMessage()
            , e);
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      });
    }
  }
}
