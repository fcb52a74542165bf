/*
 * Fetches portal monitoring metrics from one connected environment with a single request. The
 * handler turns the portal UUIDs and time window into an HTTP entity; ConnectedEnvironmentsService
 * sends it to environment connEnvId under the portals fetch handler id; and the same handler
 * parses the HTTP response into PortalMonitoringViewMetricsData.
 */
package com.torneno.designdeployments.data;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.PortalMetricsMonitoringMessageHandler;
import com.torneno.designdeployments.messaging.PortalMetricsMonitoringRequestData;
import com.torneno.publicportal.helpers.PortalMonitoringViewMetricsData;

import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public class PortalMonitoringViewDataRetriever {

  private final ConnectedEnvironmentsService connectedEnvironmentsService;
  private final PortalMetricsMonitoringMessageHandler bulkMessageHandler;

  public PortalMonitoringViewDataRetriever(
      ConnectedEnvironmentsService connectedEnvironmentsService,
      PortalMetricsMonitoringMessageHandler bulkMessageHandler) {
    this.connectedEnvironmentsService = connectedEnvironmentsService;
    this.bulkMessageHandler = bulkMessageHandler;
  }

  /**
   * Arguments come as time window, UUIDs, environment id, while the request data takes UUIDs
   * first. Any failure in building, sending or parsing propagates to the caller.
   */
  public PortalMonitoringViewMetricsData getPortalMonitoringViewConnectedEnvironmentMetrics(
      Long timeWindow, List<String> portalUuids, Long connEnvId)
      throws Exception {
    HttpEntity httpRequest = bulkMessageHandler.createHttpRequest(new PortalMetricsMonitoringRequestData(portalUuids, timeWindow));
    HttpResponse httpResponse = connectedEnvironmentsService.makeFeatureRequest(connEnvId,
        DeploymentHandlerType.PORTALS_FETCH_HANDLER_ID.getHandlerId(), httpRequest);
    return bulkMessageHandler.processHttpResponse(httpResponse);
  }

}
