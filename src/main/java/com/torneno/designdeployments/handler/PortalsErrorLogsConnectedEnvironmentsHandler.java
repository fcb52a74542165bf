/*
 * Serves a portal's error log entries for a time window to a connected environment's monitoring
 * view. The message handler parses the request into a portal UUID and epoch-millisecond start and
 * end times, which become UTC date-times. The portal is looked up as admin, and the log access
 * helper is queried with the portal's serverless web app UUID. Every normal outcome is written
 * through the same message handler as a three-value view model, with a distinct combination for an
 * unparseable request, a missing or inaccessible portal, and found entries. Any exception is
 * logged and rethrown wrapped in a RuntimeException instead of being answered with a status code.
 */
package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.PortalErrorLogsMonitoringMessageHandler;
import com.torneno.designdeployments.messaging.PortalErrorLogsMonitoringRequestData;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.portal.errorlog.PortalErrorLogEntryMonitoring;
import com.torneno.portal.errorlog.PortalErrorLogMonitoringViewModel;
import com.torneno.portal.logs.PortalLogAccessHelper;
import com.torneno.portal.logs.util.LogAccessHelper;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.google.common.collect.ImmutableList;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalsErrorLogsConnectedEnvironmentsHandler implements ConnectedEnvironmentsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(PortalsErrorLogsConnectedEnvironmentsHandler.class);
    /**
     * Serves both as the base path and as the only capability.
     */
    private static final String HANDLER_NAME = DeploymentHandlerType.PORTALS_ERROR_LOGS_HANDLER_ID.getHandlerId();
    private final FeatureToggleClient featureToggleClient;
    private final PortalErrorLogsMonitoringMessageHandler portalErrorLogsMonitoringMessageHandler;
    private final PortalLogAccessHelper portalLogAccessHelper;
    private final PortalService portalService;

    public PortalsErrorLogsConnectedEnvironmentsHandler(
            FeatureToggleClient featureToggleClient,
            PortalErrorLogsMonitoringMessageHandler portalErrorLogsMonitoringMessageHandler,
            PortalLogAccessHelper portalLogAccessHelper,
            PortalService portalService
    ) {
        this.featureToggleClient = featureToggleClient;
        this.portalErrorLogsMonitoringMessageHandler = portalErrorLogsMonitoringMessageHandler;
        this.portalService = portalService;
        this.portalLogAccessHelper = portalLogAccessHelper;
    }

    @Override
    public String getBasePath() {
        return HANDLER_NAME;
    }

    @Override
    public boolean isEnabled() {
        // All three portal flags must be on; they are checked on every call, not cached.
        return featureToggleClient.isFeatureEnabled("ae.public-portals.portal-management")
                && featureToggleClient.isFeatureEnabled("ae.portals-foundations.portals-monitoring-view")
                && featureToggleClient.isFeatureEnabled("ae.portals-foundations.portals-monitoring-view-error-reporting");
    }

    @Override
    public String[] getCapabilities() {
        // A fresh array each call, so callers cannot alter one another's result.
        return new String[]{HANDLER_NAME};
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) {
        try {
            PortalErrorLogsMonitoringRequestData portalErrorLogsMonitoringRequestData =
                    this.portalErrorLogsMonitoringMessageHandler.processHttpRequest(request);

            // A null parse result is answered with a view model whose first value is false, with
            // no entries and no more-errors flag, instead of an error status.
            if (portalErrorLogsMonitoringRequestData == null) {
                LOG.error("Couldn't deserialize portal error logs request data");
                this.portalErrorLogsMonitoringMessageHandler.updateHttpResponse(response,
                        new PortalErrorLogMonitoringViewModel(false, ImmutableList.of(), false));
                return;
            }

            // Both bounds are taken as UTC wall-clock times; for example, 3600000 becomes one hour
            // after the epoch.
            LocalDateTime startDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(portalErrorLogsMonitoringRequestData.startTime()), ZoneId.of("UTC"));
            LocalDateTime endDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(portalErrorLogsMonitoringRequestData.endTime()), ZoneId.of("UTC"));

            LOG.info(String.format("Handling connected environment error logs request for portal from %s to %s", startDateTime, endDateTime));

            // Insufficient privileges, a bad argument and a missing object all become null here,
            // so they share the no-portal response; any other exception reaches the outer catch.
            Portal portal = SpringSecurityContextHelper.runAsAdmin(
                    () -> {
                        try {
                            return portalService.getByUuid(portalErrorLogsMonitoringRequestData.portalUuid());
                        } catch (InsufficientPrivilegesException | IllegalArgumentException | ObjectNotFoundException e) {
                            return null;
                        }
                    });

            // A missing portal answers with the first value true but no entries and no more-errors
            // flag, which keeps it distinct from a parse failure.
            if (portal == null) {
                this.portalErrorLogsMonitoringMessageHandler.updateHttpResponse(response,
                        new PortalErrorLogMonitoringViewModel(true, ImmutableList.of(), false));
                return;
            }

            // The log query is keyed by the portal's serverless web app UUID, not by the portal
            // UUID from the request.
            String portalWebAppUuid = portal.getPublishInfo().getServerlessWebappUuid();

            // Queries the window from start to end in UTC, passing a new empty map as the final
            // argument.
            LogAccessHelper.ErrorLogEntryMonitoringQueryResponse<PortalErrorLogEntryMonitoring> logQueryResult = this.portalLogAccessHelper.getErrorLogEntriesMonitoring(
                    portalWebAppUuid,
                    startDateTime,
                    endDateTime,
                    new HashMap<>()
            );

            LOG.info(String.format("Found %d portal error log entries to return for connected environment", logQueryResult.errorLogEntriesMonitoring().size()));

            // Returns the helper's entries and its containsMoreErrors flag unchanged, with the
            // first value true.
            this.portalErrorLogsMonitoringMessageHandler.updateHttpResponse(response,
                    new PortalErrorLogMonitoringViewModel(true, logQueryResult.errorLogEntriesMonitoring(), logQueryResult.containsMoreErrors()));
        } catch (Exception e) {
            // The caught exception is logged and then rethrown wrapped in a RuntimeException, so
            // no response status is set here and the failure propagates to whatever invoked
            // handleRequest.
            LOG.error("Exception fetching portal error log entries for connected environment", e);
            throw new RuntimeException(e);
        }
    }
}
