/*
 * Decides whether a connected environment can be reached yet lacks the user-email handler. A true
 * result tells CompareApproverAndRequesterUsers to keep a username-based DIFFERENT result instead
 * of comparing emails. Both lookups turn an EnvironmentException into a neutral answer rather than
 * letting it propagate.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.designdeployments.core.DeploymentHandlerType;

public class EmailCapableConnEnvChecker {
    private final ConnectedEnvironmentsService connectedEnvironmentsService;

    public EmailCapableConnEnvChecker(ConnectedEnvironmentsService connectedEnvironmentsService) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
    }

    public boolean isAliveEnvLackingEmailAbilities(Long connectedEnvId) {
        ConnectedEnvironment connectedEnv = getConnectedEnvOrNull(connectedEnvId);
        if (connectedEnv == null) {
            return false;
        }

        boolean supportsLongstandingUsernameHandler = isFeatureEnabled(
                connectedEnvId, DeploymentHandlerType.UUID_TO_USER_NAME_HANDLER_ID.getHandlerId());
        boolean supportsNewEmailHandler = isFeatureEnabled(
                connectedEnvId, DeploymentHandlerType.UUID_TO_USER_EMAIL_HANDLER_ID.getHandlerId());

        // True only when the username handler is enabled and the email handler isn't; a failed
        // feature lookup counts as disabled, so a failed email check alongside an enabled username
        // handler also yields true.
        return supportsLongstandingUsernameHandler && !supportsNewEmailHandler;
    }

    private ConnectedEnvironment getConnectedEnvOrNull(Long connectedEnvId) {
        try {
            return this.connectedEnvironmentsService.getConnectedEnvironment(connectedEnvId);
        } catch (EnvironmentException e) {
            // An environment that is unknown or can't be reached becomes null, which the caller
            // maps to false.
            return null;
        }
    }

    private boolean isFeatureEnabled(Long connectedEnvId, String featureId) {
        try {
            return this.connectedEnvironmentsService.isFeatureEnabledOnEnvironment(connectedEnvId, featureId);
        } catch (EnvironmentException e) {
            return false;
        }
    }
}
