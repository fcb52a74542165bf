/*
 * Plug-in point for handling deployment portals of one status. Each implementation names the
 * status it serves and its priority order. It also builds the PortalOperationContainer that
 * carries out the action, using the administration service, log helper, shared stats, optional
 * metrics key, optional observer and the audit username. Two default helpers are shared by
 * implementations: checking a run result's success flag and converting a portal to its DTO.
 */
package com.torneno.designdeployments.portals;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.persistence.DeploymentPortalStatus;
import com.torneno.portal.persistence.Portal;
import com.torneno.portaldesigner.error.PublishingErrorTransformerRegistry;
import com.torneno.portaldesigner.functions.publish.PublishObserver;
import com.torneno.portaldesigner.object.PortalDtoConverters;
import com.torneno.portals.LogAndStatusHelper;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.security.user.service.UserService;
import com.torneno.type.cdt.value.PortalDto;

import java.util.Locale;
import java.util.Optional;

/**
 * Any implementation must define IoC by
 *
 *  1) a Supplier of DeploymentPortalStatus
 *  2) the action to apply (an implementation of PortalOperationContainer)
 *
 */
 public interface PortalOperationContainerSupplier {

    long getPriorityOrder();

    DeploymentPortalStatus getSupportedStatus();

    PortalOperationContainer applyAction(
        PortalAdministrationService pas,
        DeploymentPortal deploymentPortal,
        LogAndStatusHelper logAndStatusHelper,
        PortalPublishingStats stats, Optional<String> productMetricsSourceKey,
        Optional<PublishObserver> publishObserver,
        String usernameForAuditLog
    );

    /**
     * Counts as success only when the "success" entry equals Value.TRUE; any other value means
     * failure.
     */
    default boolean wasRunSuccessful(ImmutableDictionary runResult) {
        return runResult.get("success").equals(Value.TRUE);
    }

    default PortalDto getPortalDto(Portal portal, UserService userService, PublishingErrorTransformerRegistry publishingErrorTransformerRegistry) {
        // Formats with the JVM default locale rather than any user's locale.
        return PortalDtoConverters.toDto(portal, userService, Locale.getDefault(), publishingErrorTransformerRegistry);
    }

}
