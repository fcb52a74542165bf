/*
 * Answers a connected environment's request for the statuses of deployments identified by uuid.
 * The uuid list is parsed from the request, and matching deployments are loaded through the
 * history service as admin. A list of statuses aligned with the requested uuids is then written
 * back with the sender's environment id. Only terminal statuses are reported, and other positions
 * are null. Privileged calls go through the injected SecurityEscalator, while the failure path
 * uses SpringSecurityContextHelper and sets status 500.
 */
package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.DeploymentUuidToStatusMessageHandler;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.service.DeploymentHistoryService;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentUuidToStatusConnEnvHandler implements ConnectedEnvironmentsHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DeploymentUuidToStatusConnEnvHandler.class);

    private final DeploymentUuidToStatusMessageHandler messageHandler;
    private final DeploymentHistoryService deploymentHistoryService;
    /**
     * Runs the history lookup and the environment reads with admin rights.
     */
    private final SecurityEscalator securityEscalator;

    public DeploymentUuidToStatusConnEnvHandler(DeploymentUuidToStatusMessageHandler messageHandler,
                                                DeploymentHistoryService deploymentHistoryService,
                                                SecurityEscalator securityEscalator) {
        this.messageHandler = messageHandler;
        this.deploymentHistoryService = deploymentHistoryService;
        this.securityEscalator = securityEscalator;
    }

    @Override
    public String getBasePath() {
        return DeploymentHandlerType.UUID_TO_STATUS_HANDLER_ID.getHandlerId();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String[] getCapabilities() {
        return new String[] {DeploymentHandlerType.UUID_TO_STATUS_HANDLER_ID.getHandlerId()};
    }

    @Override
    public void handleRequest(
            HttpServletRequest request,
            HttpServletResponse response,
            ConnectedEnvironmentAuthenticationContext authenticationContext) {
        try {
            List<String> uuids = messageHandler.processHttpRequest(request);
            // Holds only deployments whose status is terminal, keyed by deployment uuid.
            Map<String, Deployment.Status> deploymentUuidToStatusMap = new HashMap<>();
            List<Deployment> deployments = securityEscalator.runAsAdmin(() -> deploymentHistoryService.getDeploymentsByUuids(uuids));
            deployments.forEach(deployment -> {
                // Non-terminal deployments are left out, so their uuid maps to null just like a
                // uuid with no deployment; if two loaded deployments share a uuid, the later one
                // in the list overwrites the earlier.
                if (deployment.getStatus().isTerminal()) {
                    deploymentUuidToStatusMap.put(deployment.getUuid(), deployment.getStatus());
                }
            });
            // Output follows request order, with one entry per requested uuid, duplicates
            // included. Example: a request [u1, u2, u3] where u1 is terminal with status S, u2 is
            // non-terminal and u3 has no deployment gives [S, null, null].
            List<Deployment.Status> statuses =  uuids.stream().map(deploymentUuidToStatusMap::get).collect(Collectors.toList());
            Long connectedEnvironmentId = securityEscalator.runAsAdmin(() -> authenticationContext.getConnectedEnvironment().getId());
            // The status list, nulls included, is handed to the message handler as the response
            // body along with the sender's id.
            messageHandler.updateHttpResponse(response, statuses, connectedEnvironmentId);
        } catch (Exception e) {
            // Failure logging uses the static helper for the outer block and the escalator for the
            // name lookup inside the message.
            SpringSecurityContextHelper.runAsAdmin(() -> {
                LOG.error("Failed to process the deployment request [" + DeploymentHandlerType.UUID_TO_STATUS_HANDLER_ID.getHandlerId()
                                + "] sent from the connected environment '" + securityEscalator.runAsAdmin(() -> authenticationContext.getConnectedEnvironment().getName())
                                + "': " + e.getMessage(),
                        e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            });
        }
    }
}
