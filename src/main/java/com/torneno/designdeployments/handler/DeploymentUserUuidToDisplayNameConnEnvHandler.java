/*
 * Answers a connected environment's request to turn a list of user uuids into display names. The
 * message handler parses the uuid list from the request, and the user service resolves the names
 * as admin. The names are written back as a list together with the sender's environment id. Any
 * exception along the way is logged with the handler id and the sender's name and sets status 500.
 */
package com.torneno.designdeployments.handler;

import com.torneno.ag.ExtendedUserService;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.DeploymentUserUuidToDisplayNameMessageHandler;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentUserUuidToDisplayNameConnEnvHandler implements ConnectedEnvironmentsHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DeploymentUserUuidToDisplayNameConnEnvHandler.class);

    /**
     * Parses incoming uuid lists and writes display-name lists to the response.
     */
    private final DeploymentUserUuidToDisplayNameMessageHandler messageHandler;
    private final ExtendedUserService userService;

    public DeploymentUserUuidToDisplayNameConnEnvHandler(DeploymentUserUuidToDisplayNameMessageHandler messageHandler,
                                                         ExtendedUserService userService) {
        this.messageHandler = messageHandler;
        this.userService = userService;
    }

    @Override
    public String getBasePath() {
        return DeploymentHandlerType.UUID_TO_DISPLAY_NAME_HANDLER_ID.getHandlerId();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String[] getCapabilities() {
        // Builds a fresh one-element array on each call, so no shared array is exposed.
        return new String[] {DeploymentHandlerType.UUID_TO_DISPLAY_NAME_HANDLER_ID.getHandlerId()};
    }

    @Override
    public void handleRequest(
            HttpServletRequest request,
            HttpServletResponse response,
            ConnectedEnvironmentAuthenticationContext authenticationContext) {

        try {
            // Parsing happens outside the admin context; only the user lookup and the environment
            // id read are escalated.
            List<String> uuids = messageHandler.processHttpRequest(request);
            // The list is converted to an array in the same order before being passed to the
            // service.
            String[] displayNames = SpringSecurityContextHelper.runAsAdmin(() ->  userService.getUserDisplayNamesByUuids(uuids.toArray(new String[0])));
            Long connectedEnvironmentId = SpringSecurityContextHelper.runAsAdmin(() -> authenticationContext.getConnectedEnvironment().getId());
            // Arrays.asList wraps the returned array without copying, so the response keeps the
            // order the service returned.
            messageHandler.updateHttpResponse(response, Arrays.asList(displayNames), connectedEnvironmentId);
        } catch (Exception e) {
            // Logging and the 500 status run as admin, which covers the environment name lookup.
            SpringSecurityContextHelper.runAsAdmin(() -> {
                LOG.error("Failed to process the deployment request [" + DeploymentHandlerType.UUID_TO_DISPLAY_NAME_HANDLER_ID.getHandlerId()
                                + "] sent from the connected environment '" + authenticationContext.getConnectedEnvironment().getName()
                                + "': " + e.getMessage(),
                        e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            });
        }
    }
}
