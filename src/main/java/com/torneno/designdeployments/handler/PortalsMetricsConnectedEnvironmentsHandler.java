/*
 * Answers a connected environment's request for portal monitoring metrics, and is enabled only
 * when both the connected-environments monitoring flag and the portal management flag are on.
 * handleRequest reads the time window and portal UUIDs through the message handler. It asks the
 * monitoring view helper for metrics over that window and has the same message handler write them
 * back. One message handler object therefore both parses the request and formats the response.
 */
package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.PortalMetricsMonitoringMessageHandler;
import com.torneno.designdeployments.messaging.PortalMetricsMonitoringRequestData;
import com.torneno.features.FeatureToggleClient;
import com.torneno.publicportal.helpers.PortalMonitoringViewMetricsData;
import com.torneno.publicportal.helpers.PortalsMonitoringViewHelper;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalsMetricsConnectedEnvironmentsHandler implements ConnectedEnvironmentsHandler {
    private static final Logger LOG = LoggerFactory.getLogger(PortalsMetricsConnectedEnvironmentsHandler.class);

    /**
     * Used as both the base path and the single advertised capability.
     */
    private static final String HANDLER_NAME = DeploymentHandlerType.PORTALS_FETCH_HANDLER_ID.getHandlerId();

    private final PortalMetricsMonitoringMessageHandler portalMetricsMonitoringMessageHandler;
    private final PortalsMonitoringViewHelper portalsMonitoringViewHelper;
    private final FeatureToggleClient featureToggleClient;

    public PortalsMetricsConnectedEnvironmentsHandler(
            PortalMetricsMonitoringMessageHandler portalMetricsMonitoringMessageHandler,
            PortalsMonitoringViewHelper portalsMonitoringViewHelper, FeatureToggleClient featureToggleClient
    ) {
        this.portalMetricsMonitoringMessageHandler = portalMetricsMonitoringMessageHandler;
        this.portalsMonitoringViewHelper = portalsMonitoringViewHelper;
        this.featureToggleClient = featureToggleClient;
    }

    @Override
    public String getBasePath() {
        return HANDLER_NAME;
    }

    @Override
    public boolean isEnabled() {
        // Both flags must be on; if the first is off, the second is not queried.
        return featureToggleClient.isFeatureEnabled("ae.portals-foundations.portals-monitoring-view-connected-environments") && featureToggleClient.isFeatureEnabled("ae.public-portals.portal-management");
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
            PortalMetricsMonitoringRequestData requestData = portalMetricsMonitoringMessageHandler.processHttpRequest(req);
            // The time window is converted to int with intValue(); a null request or null time
            // window throws a NullPointerException, which the catch below logs before setting 500.
            PortalMonitoringViewMetricsData portalMonitoringViewMetricsData = portalsMonitoringViewHelper.getPortalMonitoringViewData(requestData.getTimeWindow().intValue(), requestData.getPortalUuids());
            // The response body format is decided entirely by the message handler's writer.
            portalMetricsMonitoringMessageHandler.updateHttpResponse(resp, portalMonitoringViewMetricsData);
        } catch (Exception e) {
            // Errors are logged and, if the response is not yet committed, an error status is set.
            LOG.error("Error writing to the http response", e);
            if (!resp.isCommitted()) {
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }
}
