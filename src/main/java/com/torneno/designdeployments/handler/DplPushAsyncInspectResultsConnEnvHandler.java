/*
 * Receives inspect results pushed from a connected environment, turns them into a deployment async
 * task keyed by the inspect UUID and hands that task to the task agent's observers. The message
 * handler parses the request body. Observer notification and reads of the connected environment
 * run with admin rights. The same message handler then writes back an acknowledgement naming the
 * inspect UUID, marked COMPLETED when notification reports the task as queued and NOT_FOUND
 * otherwise. Any failure along the way is logged with the sending environment's name and answered
 * with HTTP 500.
 */
package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.messaging.AsyncInspectResultsAcknowledgement;
import com.torneno.designdeployments.messaging.AsyncInspectResultsData;
import com.torneno.designdeployments.messaging.PushAsyncInspectResultsMessageHandler;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DplPushAsyncInspectResultsConnEnvHandler
        implements ConnectedEnvironmentsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DplPushAsyncInspectResultsConnEnvHandler.class);
    /**
     * Holds the single capability; getCapabilities returns a copy so callers can never alter this
     * shared array.
     */
    private static final String[] HANDLER_CAPABILITIES = {DeploymentHandlerType.PUSH_ASYNC_INSPECT_RESULTS_HANDLER_ID.getHandlerId()};
    private final PushAsyncInspectResultsMessageHandler messageHandler;
    private final AsyncTaskAgent asyncTaskAgent;

    public DplPushAsyncInspectResultsConnEnvHandler(PushAsyncInspectResultsMessageHandler pushAsyncInspectResultsMessageHandler, AsyncTaskAgent asyncTaskAgent) {
        messageHandler = pushAsyncInspectResultsMessageHandler;
        this.asyncTaskAgent = asyncTaskAgent;
    }

    @Override
    public String getBasePath() {
        return DeploymentHandlerType.PUSH_ASYNC_INSPECT_RESULTS_HANDLER_ID.getHandlerId();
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
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) {
        try {
            AsyncInspectResultsData asyncInspectResults = messageHandler.processHttpRequest(request);
            String inspectUuid = asyncInspectResults.getInspectUuid();
            // The task id is the inspect UUID, so the task and the acknowledgement share one key.
            // The type is DOCUMENT_CACHE, and the issued time is the moment the results arrived
            // here.
            DeploymentAsyncTask asyncInspectTask = new DeploymentAsyncTask.DeploymentAsyncTaskBuilder()
                            .withTaskType(DeploymentAsyncTask.TaskType.DOCUMENT_CACHE)
                            .withTaskId(inspectUuid)
                            .withResults(asyncInspectResults.getJsonInspectResults())
                            .withIssuedTime(System.currentTimeMillis())
                            .build();
            // A false return is not an error: it only switches the acknowledgement status to
            // NOT_FOUND while still answering normally.
            boolean isQueued = runAsAdminWithException(() -> asyncTaskAgent.notifyTaskObservers(asyncInspectTask));
            // The environment id is read as admin and given to the response writer along with the
            // acknowledgement.
            Long remoteEnvironmentId = runAsAdmin(authenticationContext.getConnectedEnvironment()::getId);
            AsyncInspectResultsAcknowledgement acknowledgedResults = new AsyncInspectResultsAcknowledgement(inspectUuid,
                            isQueued ? AsyncInspectResultsAcknowledgement.AsyncInspectStatus.COMPLETED : AsyncInspectResultsAcknowledgement.AsyncInspectStatus.NOT_FOUND);
            messageHandler.updateHttpResponse(response, acknowledgedResults, remoteEnvironmentId);
        } catch (Exception e) {
            // The single catch covers parsing, notification and response writing alike. Each of
            // them ends in this log line and a 500 status, with no body written by this method.
            LOG.error("Failed to process the deployment request [" + DeploymentHandlerType.PUSH_ASYNC_INSPECT_RESULTS_HANDLER_ID.getHandlerId()
                            + "] sent from the connected environment '" + runAsAdmin(() -> authenticationContext.getConnectedEnvironment().getName()) + "': "
                            + e.getMessage(), e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    <T> T runAsAdminWithException(Callable<T> c) throws Exception {
        // Declared to throw Exception, so a failure inside notifyTaskObservers reaches the catch
        // in handleRequest instead of being absorbed here.
        return SpringSecurityContextHelper.runAsAdminWithException(c);
    }

    <T> T runAsAdmin(Callable<T> c) {
        // Used for reads of the connected environment, which are done with admin rights both on
        // success and inside the error path.
        return SpringSecurityContextHelper.runAsAdmin(c);
    }

}
