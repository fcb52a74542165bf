/*
 * Receives the final status of a deployment from a connected environment and hands it to the
 * notifier, which posts it on the source side. The request is parsed into a status request holding
 * the event and a deployment log id. The deployment inside the event is tagged with the sender's
 * environment id before posting, and the event the notifier returns is written back as the
 * response. Parsing and posting run as admin, and any exception is logged with the sender's name
 * and turns into a 500.
 */
package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.DeploymentStatusMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentStatusRequest;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentStatusConnEnvHandler implements ConnectedEnvironmentsHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DeploymentStatusConnEnvHandler.class);

    // Constants for connected environments handler
    private static final String[] HANDLER_CAPABILITIES = {DeploymentHandlerType.STATUS_HANDLER_ID.getHandlerId()};

    /**
     * Supplies the status message handler and also posts the final status.
     */
    private final DeploymentNotifier deploymentNotifier;

    public DeploymentStatusConnEnvHandler(DeploymentNotifier deploymentNotifier) {
        this.deploymentNotifier = deploymentNotifier;
    }

    public String getBasePath() {
        return DeploymentHandlerType.STATUS_HANDLER_ID.getHandlerId();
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
        DeploymentStatusMessageHandler deploymentStatusMessageHandler = deploymentNotifier.getDeploymentStatusMessageHandler();
        // Read as admin before the try; it is stamped on the deployment and also passed when
        // writing the response.
        Long remoteEnvironmentID = SpringSecurityContextHelper.runAsAdmin(() -> authenticationContext.getConnectedEnvironment().getId());
        try {
            DeploymentEvent stageResultEvent = SpringSecurityContextHelper.runAsAdminWithException(() -> {
                    DeploymentStatusRequest statusRequest = deploymentStatusMessageHandler.processHttpRequest(request);
                    DeploymentEvent statusEvent = statusRequest.getDeploymentEvent();
                    Deployment deployment = statusEvent.getDeployment();
                    // Set before posting so the notifier receives the deployment tagged with the
                    // environment that reported it.
                    deployment.setRemoteEnvId(remoteEnvironmentID);
                    // The deployment log id from the request travels with the event, and the event
                    // returned here is what the response carries.
                    return deploymentNotifier.postFinalDeploymentStatusOnSource(statusEvent, statusRequest.getDeploymentLogId());
            });
            // The response write runs outside the admin block but inside the try, so a failure
            // here also ends in a 500.
            deploymentStatusMessageHandler.updateHttpResponse(response, stageResultEvent, remoteEnvironmentID);
        } catch (Exception e) {
            // Logging and the status change run as admin, including the connected environment name
            // lookup used in the message.
            SpringSecurityContextHelper.runAsAdmin(() -> {
                LOG.error("Failed to process the deployment request [" + deploymentStatusMessageHandler.getHandlerId()
                                + "] sent from the connected environment '" + authenticationContext.getConnectedEnvironment().getName()
                                + "': " + e.getMessage(),
                        e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            });
        }
    }
}
