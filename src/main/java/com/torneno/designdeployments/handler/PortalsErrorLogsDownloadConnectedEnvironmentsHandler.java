/*
 * Serves a connected environment's request to download a portal's error log, and is enabled only
 * when all three portal monitoring feature flags are on. handleRequest first deserializes the
 * request through the message handler. It then looks the portal up by its UUID with admin rights
 * and streams that portal's serverless webapp error log straight into the response output stream,
 * headed by the comma-separated HEADER row. Outcomes map to status codes: an undeserializable
 * request gives 500, a missing portal 404, success 200, and any other exception 500.
 */
package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.PortalErrorLogsDownloadMessageHandler;
import com.torneno.designdeployments.messaging.PortalErrorLogsDownloadRequest;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.portal.logs.PortalLogAccessHelper;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.security.auth.SpringSecurityContextHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalsErrorLogsDownloadConnectedEnvironmentsHandler implements ConnectedEnvironmentsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(PortalsErrorLogsDownloadConnectedEnvironmentsHandler.class);

    /**
     * Serves as both the base path and the single capability this handler advertises.
     */
    private static final String HANDLER_NAME = DeploymentHandlerType.PORTALS_ERROR_LOGS_DOWNLOAD_HANDLER_ID.getHandlerId();

    private final FeatureToggleClient featureToggleClient;
    private final PortalErrorLogsDownloadMessageHandler portalErrorLogsDownloadMessageHandler;
    private final PortalLogAccessHelper portalLogAccessHelper;
    private final PortalService portalService;

    /**
     * Column header row handed to the log stream builder; it ends in a newline, so whatever is
     * written after it starts on a new line.
     */
    private static final String HEADER = "Timestamp,Error Code,Portal Name,Portal Id,Message,Page Name\n";

    public PortalsErrorLogsDownloadConnectedEnvironmentsHandler(
            FeatureToggleClient featureToggleClient,
            PortalErrorLogsDownloadMessageHandler portalErrorLogsDownloadMessageHandler,
            PortalLogAccessHelper portalLogAccessHelper, PortalService portalService
    ) {
        this.featureToggleClient = featureToggleClient;
        this.portalErrorLogsDownloadMessageHandler = portalErrorLogsDownloadMessageHandler;
        this.portalLogAccessHelper = portalLogAccessHelper;
        this.portalService = portalService;
    }

    @Override
    public String getBasePath() {
        return HANDLER_NAME;
    }

    @Override
    public boolean isEnabled() {
        // All three flags must be on; the && short-circuits, so later flags are not queried once
        // an earlier one is off.
        return featureToggleClient.isFeatureEnabled("ae.public-portals.portal-management")
                && featureToggleClient.isFeatureEnabled("ae.portals-foundations.portals-monitoring-view")
                && featureToggleClient.isFeatureEnabled("ae.portals-foundations.portals-monitoring-view-error-reporting");
    }

    @Override
    public String[] getCapabilities() {
        return new String[] {HANDLER_NAME};
    }

    @Override
    public void handleRequest(
            HttpServletRequest req,
            HttpServletResponse resp,
            ConnectedEnvironmentAuthenticationContext connectedEnvironmentAuthenticationContext
    ) {
        try {
            PortalErrorLogsDownloadRequest requestData = portalErrorLogsDownloadMessageHandler.processHttpRequest(req);
            // A null result means the body could not be deserialized; it is answered with 500
            // before any portal lookup happens.
            if (requestData == null) {
                LOG.error("Couldn't deserialize portal error logs download request");
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }

            // The lookup runs as admin; the three listed exceptions become null and so the 404
            // below, while any other exception escapes to the outer catch and becomes 500.
            Portal portal = SpringSecurityContextHelper.runAsAdmin(() -> {
                try {
                    return portalService.getByUuid(requestData.getPdoUuid());
                } catch (InsufficientPrivilegesException | IllegalArgumentException | ObjectNotFoundException e) {
                    return null;
                }
            });

            // A missing or inaccessible portal is answered with 404 and nothing is streamed.
            if (portal == null) {
                LOG.info("Unable to get portal by pdoUuid");
                resp.setStatus(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            // The webapp UUID from the portal's publish info selects which log is streamed; a
            // portal with no publish info throws here and ends as 500.
            String webappUuid = portal.getPublishInfo().getServerlessWebappUuid();
            // Streams directly into the response output stream using the request's gzip flag and
            // time window; the status is set to 200 only after this call returns.
            portalLogAccessHelper.constructErrorLogStreamForHttpResponse(
                    resp.getOutputStream(), webappUuid, requestData.getUseGzip(), requestData.getStartTime(),
                    requestData.getEndTime(), HEADER, null);
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            // Any failure, including a failed stream, is logged and answered with 500; if the
            // response is already committed, the status cannot change.
            LOG.error("Exception downloading portal error log for connected environment", e);
            resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
}
