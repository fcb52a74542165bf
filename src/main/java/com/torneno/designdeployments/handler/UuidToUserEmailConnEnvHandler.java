/*
 * Resolves a batch of user UUIDs sent by a connected environment into email addresses.
 * handleRequest switches to admin through the security escalator. The message handler obtained
 * from the deployment manager parses the UUID list, and the extended user service looks up the
 * profiles. The same message handler then writes the emails back together with the connected
 * environment's id. Entries with no profile or no email are kept as null rather than dropped,
 * unlike the username batch handler. The handler is always enabled.
 */
package com.torneno.designdeployments.handler;

import com.torneno.ag.ExtendedUserService;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.DeploymentUuidToUserEmailMessageHandler;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.personalization.UserProfile;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UuidToUserEmailConnEnvHandler implements ConnectedEnvironmentsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(UuidToUserEmailConnEnvHandler.class);
    /**
     * Static capability array; getCapabilities returns a copy each time, so callers cannot alter
     * this shared array.
     */
    private static final String[] HANDLER_CAPABILITIES = {DeploymentHandlerType.UUID_TO_USER_EMAIL_HANDLER_ID.getHandlerId()};

    private final DeploymentManager deploymentManager;
    private final ExtendedUserService extendedUserService;
    private final SecurityEscalator securityEscalator;

    public UuidToUserEmailConnEnvHandler(DeploymentManager deploymentManager, ExtendedUserService extendedUserService, SecurityEscalator securityEscalator) {
        this.deploymentManager = deploymentManager;
        this.extendedUserService = extendedUserService;
        this.securityEscalator = securityEscalator;
    }

    @Override
    public String getBasePath() {
        return DeploymentHandlerType.UUID_TO_USER_EMAIL_HANDLER_ID.getHandlerId();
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
        // The whole request, including the error handling, runs under the escalated admin rights.
        securityEscalator.runAsAdmin(() -> handleRequestAsAdministrator(req, resp, connectedEnvironmentAuthenticationContext));
    }

    private void handleRequestAsAdministrator(HttpServletRequest req, HttpServletResponse resp, ConnectedEnvironmentAuthenticationContext connectedEnvironmentAuthenticationContext) {
        // Fetched before the try so that the catch block can read the handler id for its log
        // message.
        DeploymentUuidToUserEmailMessageHandler deploymentUuidToUserEmailMessageHandler = deploymentManager.getDeploymentUuidToUserEmailMessageHandler();

        try {
            List<String> uuidsList = deploymentUuidToUserEmailMessageHandler.processHttpRequest(req);
            // The results are cast to UserProfile[]; any other array type throws
            // ClassCastException and ends as 500.
            UserProfile[] profiles = (UserProfile[]) extendedUserService.getUsersListFromUuidsSafe(uuidsList.toArray(new String[0])).getResults();
            List<UserProfile> profileResults = Arrays.stream(profiles).toList();

            List<String> emails = profileResults.stream()
                    .map(up -> Objects.isNull(up) || Objects.isNull(up.getEmail()) ? null : up.getEmail()).toList();
            // The environment id is sent back to the response writer alongside the emails.
            Long connectedEnvironmentId = connectedEnvironmentAuthenticationContext.getConnectedEnvironment().getId();

            deploymentUuidToUserEmailMessageHandler.updateHttpResponse(resp, emails, connectedEnvironmentId);
        } catch (Exception e) {
            // The log line names the handler id and the environment, so a failure can be traced to
            // the environment that sent it.
            LOG.error("Failed to process the deployment request [" + deploymentUuidToUserEmailMessageHandler.getHandlerId() + "] sent from the connected environment '" + connectedEnvironmentAuthenticationContext.getConnectedEnvironment().getName() + "': " + e.getMessage(), e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
