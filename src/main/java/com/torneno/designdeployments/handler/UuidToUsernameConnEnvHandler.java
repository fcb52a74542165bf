/*
 * Resolves a single user UUID sent by a connected environment into a username. Unlike the batch
 * handlers it holds no security escalator. Instead, the username lookup, the environment id read
 * and the error handling are each wrapped separately in SpringSecurityContextHelper.runAsAdmin.
 * The message handler from the deployment manager parses the UUID and writes the reply. The
 * handler is always enabled.
 */
package com.torneno.designdeployments.handler;

import com.torneno.ag.ExtendedUserService;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.DeploymentUuidToUsernameMessageHandler;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UuidToUsernameConnEnvHandler implements ConnectedEnvironmentsHandler {
    private static final Logger LOG = LoggerFactory.getLogger(UuidToUsernameConnEnvHandler.class);
    private static final String[] HANDLER_CAPABILITIES = {DeploymentHandlerType.UUID_TO_USER_NAME_HANDLER_ID.getHandlerId()};

    private final DeploymentManager deploymentManager;
    private final ExtendedUserService extendedUserService;

    public UuidToUsernameConnEnvHandler(DeploymentManager deploymentManager, ExtendedUserService extendedUserService) {
        this.deploymentManager = deploymentManager;
        this.extendedUserService = extendedUserService;
    }

    @Override
    public String getBasePath() {
        return DeploymentHandlerType.UUID_TO_USER_NAME_HANDLER_ID.getHandlerId();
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
    public void handleRequest(HttpServletRequest req, HttpServletResponse resp, ConnectedEnvironmentAuthenticationContext connectedEnvironmentAuthenticationContext) {
        // Fetched before the try so that the catch block can use its handler id when logging.
        DeploymentUuidToUsernameMessageHandler deploymentUuidToUsernameMessageHandler = deploymentManager.getDeploymentUuidToUsernameMessageHandler();

        try {
            // Parsing runs under the caller's own security context; only the steps after it are
            // raised to admin.
            String uuid = deploymentUuidToUsernameMessageHandler.processHttpRequest(req);
            String username = SpringSecurityContextHelper.runAsAdmin(() -> extendedUserService.getUsernameByUuid(uuid));
            Long connectedEnvironmentId = SpringSecurityContextHelper.runAsAdmin(() -> connectedEnvironmentAuthenticationContext.getConnectedEnvironment().getId());

            // The single username is wrapped in a one-element array because the response writer
            // takes an array.
            deploymentUuidToUsernameMessageHandler.updateHttpResponse(resp, new String[] {username}, connectedEnvironmentId);
        } catch (Exception e) {
            // The error path also runs as admin, including the read of the environment name for
            // the log message and the 500 status.
            SpringSecurityContextHelper.runAsAdmin(() -> {
                LOG.error("Failed to process the deployment request [" + deploymentUuidToUsernameMessageHandler.getHandlerId() + "] sent from the connected environment '" + connectedEnvironmentAuthenticationContext.getConnectedEnvironment().getName() + "': " + e.getMessage(), e);
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            });
        }
    }
}
