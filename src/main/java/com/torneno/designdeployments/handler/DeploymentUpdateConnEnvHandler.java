/*
 * Receives intermediate deployment updates from a connected environment and records them on the
 * source side through the notifier. Under admin, the request body is parsed into an event, its
 * deployment is tagged with the sender's environment id, and the notifier returns an acknowledged
 * event that is then written as the response. Any exception, including one from the response
 * write, is logged with the sender's name and sets status 500. Besides its handler id, the handler
 * advertises plugin and portal event support as capabilities.
 */
package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.DeploymentUpdateMessageHandler;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentUpdateConnEnvHandler implements ConnectedEnvironmentsHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DeploymentUpdateConnEnvHandler.class);

    // Constants for connected environments handler
    public static final String PLUGIN_EVENT_SUPPORTED = "PLUGIN_EVENT_SUPPORTED";
    public static final String PORTAL_EVENT_SUPPORTED = "PORTAL_EVENT_SUPPORTED";
    /**
     * Holds three entries: the update handler id first, then the two support flags.
     */
    private static final String[] HANDLER_CAPABILITIES = {DeploymentHandlerType.UPDATE_HANDLER_ID.getHandlerId(),
                                                                                    PLUGIN_EVENT_SUPPORTED,
                                                                                    PORTAL_EVENT_SUPPORTED};

    private final DeploymentNotifier deploymentNotifier;

    public DeploymentUpdateConnEnvHandler(DeploymentNotifier deploymentNotifier) {
        this.deploymentNotifier = deploymentNotifier;
   }

    public String getBasePath() {
        return DeploymentHandlerType.UPDATE_HANDLER_ID.getHandlerId();
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public String[] getCapabilities() {
        // Returns a copy so callers cannot alter the shared static array.
        return Arrays.copyOf(HANDLER_CAPABILITIES, HANDLER_CAPABILITIES.length);
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response,
                              ConnectedEnvironmentAuthenticationContext authenticationContext) {
        DeploymentUpdateMessageHandler deploymentUpdateMessageHandler = deploymentNotifier.getDeploymentUpdateMessageHandler();
        // Read as admin before the try, so the id is available both for tagging the deployment and
        // for the response.
        Long remoteEnvironmentID = SpringSecurityContextHelper.runAsAdmin(() -> authenticationContext.getConnectedEnvironment().getId());
        try {
            DeploymentEvent acknowledgedNewEvent = SpringSecurityContextHelper.runAsAdminWithException(() -> {
                DeploymentEvent processedEvent = deploymentUpdateMessageHandler.processHttpRequest(request);
                // Tagged before recording so the notifier sees which environment sent the update.
                processedEvent.getDeployment().setRemoteEnvId(remoteEnvironmentID);
                // The notifier's return value, not the parsed event, is what gets sent back.
                return deploymentNotifier.recordUpdatedDeploymentStatusOnSource(processedEvent);
            });
            deploymentUpdateMessageHandler.updateHttpResponse(response, acknowledgedNewEvent, remoteEnvironmentID);
        } catch (Exception e) {
            // Failure reporting runs as admin, which also covers reading the connected environment
            // name for the message.
            SpringSecurityContextHelper.runAsAdmin(() -> {
                LOG.error("Failed to process the deployment request [" + deploymentUpdateMessageHandler.getHandlerId()
                                + "] sent from the connected environment '" + authenticationContext.getConnectedEnvironment().getName()
                                + "': " + e.getMessage(),
                        e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            });
        }
    }
}
