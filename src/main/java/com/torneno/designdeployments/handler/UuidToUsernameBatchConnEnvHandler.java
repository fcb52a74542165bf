/*
 * Resolves a batch of user UUIDs sent by a connected environment into usernames. handleRequest
 * runs everything as admin through the security escalator. The deployment manager supplies the
 * message handler, which parses the UUID list and later writes the usernames and the environment
 * id into the response, while the extended user service performs the lookup. Null profiles are
 * dropped, so the reply can be shorter than the request, and its positions need not line up with
 * the input UUIDs. The handler is always enabled.
 */
package com.torneno.designdeployments.handler;

import com.torneno.ag.ExtendedUserService;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.DeploymentUuidToUsernameBatchMessageHandler;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.personalization.UserBase;
import com.torneno.suiteapi.personalization.UserProfile;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UuidToUsernameBatchConnEnvHandler implements ConnectedEnvironmentsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(UuidToUsernameBatchConnEnvHandler.class);
    /**
     * Static capability array; getCapabilities hands out copies, so callers cannot change this
     * shared array.
     */
    private static final String[] HANDLER_CAPABILITIES = {DeploymentHandlerType.UUID_TO_USER_NAME_BATCH_HANDLER_ID.getHandlerId()};

    private final DeploymentManager deploymentManager;
    private final ExtendedUserService extendedUserService;
    private final SecurityEscalator securityEscalator;

    public UuidToUsernameBatchConnEnvHandler(DeploymentManager deploymentManager, ExtendedUserService extendedUserService, SecurityEscalator securityEscalator) {
        this.deploymentManager = deploymentManager;
        this.extendedUserService = extendedUserService;
        this.securityEscalator = securityEscalator;
    }

    @Override
    public String getBasePath() {
        return DeploymentHandlerType.UUID_TO_USER_NAME_BATCH_HANDLER_ID.getHandlerId();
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
    public void handleRequest(HttpServletRequest req, HttpServletResponse resp, ConnectedEnvironmentAuthenticationContext connectedEnvironmentAuthenticationContext) throws IOException {
        // Parsing, lookup, response writing and error handling all run under the escalated admin
        // rights.
        securityEscalator.runAsAdmin(() -> handleRequestAsAdministrator(req, resp, connectedEnvironmentAuthenticationContext));

    }

    private void handleRequestAsAdministrator(HttpServletRequest req, HttpServletResponse resp, ConnectedEnvironmentAuthenticationContext connectedEnvironmentAuthenticationContext) {
        // Fetched outside the try so the catch block can include its handler id in the log
        // message.
        DeploymentUuidToUsernameBatchMessageHandler deploymentUuidToUsernameBatchMessageHandler = deploymentManager.getDeploymentUuidToUsernameBatchMessageHandler();

        try {
            List<String> uuidsList = deploymentUuidToUsernameBatchMessageHandler.processHttpRequest(req);

            // The results are cast to UserProfile[]; any other array type throws
            // ClassCastException and ends as 500.
            UserProfile[] profiles = (UserProfile[]) extendedUserService.getUsersListFromUuidsSafe(uuidsList.toArray(new String[0])).getResults();
            // Null profiles are filtered out before mapping, so getUsername is never called on
            // null; for example, three UUIDs where the second profile comes back null yield two
            // usernames.
            List<String> usernames = Arrays.stream(profiles).filter(Objects::nonNull).map(UserBase::getUsername).toList();
            // The environment id accompanies the usernames into the response writer.
            Long connectedEnvironmentId = connectedEnvironmentAuthenticationContext.getConnectedEnvironment().getId();

            deploymentUuidToUsernameBatchMessageHandler.updateHttpResponse(resp, usernames, connectedEnvironmentId);
        } catch (Exception e) {
            LOG.error("Failed to process the deployment request [" + deploymentUuidToUsernameBatchMessageHandler.getHandlerId() + "] sent from the connected environment '" + connectedEnvironmentAuthenticationContext.getConnectedEnvironment().getName() + "': " + e.getMessage(), e);
            // Any exception from parsing, lookup or writing ends here, after being logged with the
            // handler id and environment name.
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
