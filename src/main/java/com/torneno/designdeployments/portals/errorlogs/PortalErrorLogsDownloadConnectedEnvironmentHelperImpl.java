/*
 * Downloads a portal's error logs from a connected environment and writes them straight into a
 * servlet response stream. The message handler turns the time range, portal design object UUID and
 * gzip flag into a request entity. ConnectedEnvironmentsService then sends it to the environment's
 * portal error log download handler. Only a 200 response is copied through; any other status
 * leaves the output stream untouched and raises no exception.
 */
package com.torneno.designdeployments.portals.errorlogs;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.PortalErrorLogsDownloadMessageHandler;
import com.torneno.designdeployments.messaging.PortalErrorLogsDownloadRequest;
import com.torneno.portal.errorlog.PortalErrorLogsDownloadConnectedEnvironmentHelper;

import javax.servlet.ServletOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.springframework.util.FileCopyUtils;

public class PortalErrorLogsDownloadConnectedEnvironmentHelperImpl implements PortalErrorLogsDownloadConnectedEnvironmentHelper {
    private final ConnectedEnvironmentsService connectedEnvironmentsService;
    private final PortalErrorLogsDownloadMessageHandler portalErrorLogsDownloadMessageHandler;

    public PortalErrorLogsDownloadConnectedEnvironmentHelperImpl(ConnectedEnvironmentsService connectedEnvironmentsService,
                                                            PortalErrorLogsDownloadMessageHandler portalErrorLogsDownloadMessageHandler) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        this.portalErrorLogsDownloadMessageHandler = portalErrorLogsDownloadMessageHandler;
    }

    public void constructConnectedEnvironmentErrorLogStreamForHttpResponse(Long environmentId, ServletOutputStream servletOutputStream,
                                                                           String pdoUuid, boolean useGzip, long startTimeEpochMillis,
                                                                           long endTimeEpochMillis) throws Exception {
        // The time bounds are epoch milliseconds passed unchanged; the gzip flag travels in the
        // request, so the remote side decides the encoding of the bytes copied below.
        HttpEntity httpRequest = portalErrorLogsDownloadMessageHandler.createHttpRequest(new PortalErrorLogsDownloadRequest(startTimeEpochMillis, endTimeEpochMillis, pdoUuid, useGzip));
        HttpResponse httpResponse = connectedEnvironmentsService.makeFeatureRequest(environmentId, DeploymentHandlerType.PORTALS_ERROR_LOGS_DOWNLOAD_HANDLER_ID.getHandlerId(), httpRequest);
        // A non-200 response writes nothing, so the caller ends up with an empty body unless it
        // checks separately.
        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // Spring's FileCopyUtils.copy closes both the response content stream and the servlet
            // output stream when it finishes.
            FileCopyUtils.copy(httpResponse.getEntity().getContent(), servletOutputStream);
        }
    }
}
