/*
 * Serves the deployment-request endpoint on the receiving side of a connected-environment link. It
 * times each call, checks whether the sending environment is trusted, and then either runs the
 * deployment pipeline or answers with a failed REQUESTED event carrying
 * DESIGN_DEPLOYMENT_DISABLED. handleRequest drives the flow, and startDeploymentOnTarget turns the
 * HTTP body into a Deployment, prepares its log document, version id and audit uuid, then runs the
 * resolved pipeline action. An exception inside the try goes to updateFailedResponse, which
 * records a localized diagnostic when an event exists, logs and counts the failure, and sets
 * status 500.
 */
package com.torneno.designdeployments.handler;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.actions.DeploymentPipelineResolverImpl;
import com.torneno.designdeployments.actions.DeploymentRequestedEventAction;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.DeploymentRequestMessageHandler;
import com.torneno.designdeployments.monitoring.DeploymentApiDeployMetricsHolder;
import com.torneno.designdeployments.monitoring.DeploymentApiMetricsHolder;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.type.cdt.ConnectedEnvironmentDto;

import io.prometheus.client.Histogram;

import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentRequestConnEnvHandler implements ConnectedEnvironmentsHandler {
    private static final Logger LOG = LoggerFactory.getLogger(DeploymentRequestConnEnvHandler.class);

    /**
     * Timing metric recorded only when the resulting event is not FAILED, measured from the start
     * of handleRequest.
     */
    public final static String TARGET_DEPLOYMENT_TIME_METRIC = "deploymentMgr.appContext.deploymentTime";
    /**
     * Counter bumped once at the start of every request, whether or not the sender is trusted.
     */
    public final static String TARGET_REQUESTED_METRIC = "deploymentMgr.appContext.requestReceived";
    /**
     * Counter bumped when the sending environment is not trusted and the request is refused.
     */
    public final static String TARGET_DOES_NOT_TRUST_DEPLOYMENTS_METRIC = "deploymentMgr.requestReceived.autoDeployOffError";

    /**
     * Advertises a single capability, the request handler id, which getBasePath also returns.
     */
    private static final String[] HANDLER_CAPABILITIES = {DeploymentHandlerType.REQUEST_HANDLER_ID.getHandlerId()};
    private static final String REQUEST_ERROR_KEY = "deployAcrossEnvironments.log.request.error";
    private static final String RESPONSE_UPDATE_KEY = "deployAcrossEnvironments.log.response.updateError";

    /**
     * Singleton holder shared by all instances; its latency histogram times handleRequest calls,
     * refused and failed ones included.
     */
    private final static DeploymentApiMetricsHolder metricsHolder = DeploymentApiDeployMetricsHolder.getInstance();

    /**
     * Supplies the message handler, the trust check, version resolution and the document manager
     * used for the deployment log and its locale.
     */
    private final DeploymentManager deploymentManager;
    /**
     * Chooses the pipeline action that executes an incoming deployment.
     */
    private final DeploymentPipelineResolverImpl deploymentPipelineResolver;

    public DeploymentRequestConnEnvHandler(DeploymentManager deploymentManager,
            DeploymentPipelineResolverImpl deploymentPipelineResolver) {
        this.deploymentManager = deploymentManager;
        this.deploymentPipelineResolver = deploymentPipelineResolver;
    }

    public String getBasePath() {
        return DeploymentHandlerType.REQUEST_HANDLER_ID.getHandlerId();
    }

    public boolean isEnabled() {
        return true;
    }

    @Override
    public String[] getCapabilities() {
        // Returns a copy so callers cannot alter the shared static array.
        return Arrays.copyOf(HANDLER_CAPABILITIES, HANDLER_CAPABILITIES.length);
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response,
                              ConnectedEnvironmentAuthenticationContext authenticationContext) {
        // Started first so the finally block observes the whole duration, whether the try succeeds
        // or throws.
        Histogram.Timer deployTimer = metricsHolder.getLatencyHistogram().startTimer();
        final long nanoStartTime = System.nanoTime();
        ProductMetricsAggregatedDataCollector.recordData(TARGET_REQUESTED_METRIC);
        DeploymentRequestMessageHandler deploymentRequestMessageHandler = deploymentManager.getDeploymentRequestMessageHandler();
        ConnectedEnvironmentDto connectedEnvironment = authenticationContext.getConnectedEnvironment();
        // Resolved before the try so the failure path can name the source environment in its
        // localized message.
        String sourceName = SpringSecurityContextHelper.runAsAdmin(() -> DeploymentDocumentManager.getConnectedEnvironmentDisplayName(connectedEnvironment));
        Long remoteEnvironmentId = SpringSecurityContextHelper.runAsAdmin((Callable<Long>) connectedEnvironment::getId);
        DeploymentEvent deploymentRequestedEvent = null;
        try {
            // Trust is checked as admin; an untrusted environment never reaches
            // startDeploymentOnTarget.
            if(SpringSecurityContextHelper.runAsAdmin(() -> deploymentManager.isRemoteEnvironmentTrusted(remoteEnvironmentId))) {
                // The whole pipeline setup runs as admin; if it throws, the catch below runs with
                // deploymentRequestedEvent still null.
                deploymentRequestedEvent = SpringSecurityContextHelper.runAsAdminWithException(() -> startDeploymentOnTarget(request, deploymentRequestMessageHandler, connectedEnvironment.getId()));
                // A FAILED event still gets a normal response below, but it is excluded from the
                // deployment-time metric.
                if (!(deploymentRequestedEvent.getStatus() == DeploymentEvent.EventStatus.FAILED)) {
                    ProductMetricsAggregatedDataCollector.recordTimeNanos(TARGET_DEPLOYMENT_TIME_METRIC, nanoStartTime);
                }
            } else {
                ProductMetricsAggregatedDataCollector.recordData(TARGET_DOES_NOT_TRUST_DEPLOYMENTS_METRIC);
                // Refusal is a failed event rather than an exception, so it takes the normal
                // response path and not the 500 path.
                deploymentRequestedEvent =
                        DeploymentEvent.failedEventBuilder(DeploymentEvent.EventName.REQUESTED , ErrorCode.DESIGN_DEPLOYMENT_DISABLED).build();
            }

            // Runs for both branches; if this write throws, the catch receives a non-null event
            // and can log against its deployment.
            deploymentRequestMessageHandler.updateHttpResponse(response, deploymentRequestedEvent, remoteEnvironmentId);
        } catch (Exception error) {
            // Receives whatever event was assigned before the failure, which may be null.
            updateFailedResponse(response, deploymentRequestMessageHandler, sourceName, deploymentRequestedEvent, error,
                    remoteEnvironmentId);
        } finally {
            deployTimer.observeDuration();
        }
    }

    /**
     * Order matters here: the remote environment id and the log document id are set on the
     * deployment before version resolution and pipeline selection, and both of those receive the
     * populated deployment. Whatever the parsing, logging or pipeline steps throw propagates, and
     * handleRequest turns it into a 500.
     */
    private DeploymentEvent startDeploymentOnTarget(HttpServletRequest request,
            DeploymentRequestMessageHandler messageHandler, Long connectedEnvironmentId) throws Exception {
        // Parses the request body into the deployment the sending environment asks for.
        Deployment incomingDeployment = messageHandler.processHttpRequest(request);
        incomingDeployment.setRemoteEnvId(connectedEnvironmentId);

        // Initialize a deployment document to record all following deployment logs
        Long logId = deploymentManager.getDeploymentDocumentManager().initializeDeploymentLog(incomingDeployment);

        // Stored on the deployment so that later steps receiving the deployment also get its log
        // document id.
        incomingDeployment.setDeploymentLogDocId(logId);

        // Set the resolved Deployment Version Id for this deployment
        int deploymentPipelineVersionId = deploymentManager.resolveDeploymentVersionId(incomingDeployment);
        // Set before the pipeline is chosen, because resolvePipelineForDeployment receives this
        // same deployment.
        incomingDeployment.setVersionId(deploymentPipelineVersionId);

        // If the auditUuid is not set for this deployment, set it to the deploymentUuid
        if ("UNSPECIFIED_AUDIT_UUID".equals(incomingDeployment.getAuditUuid())) {
            incomingDeployment.setAuditUuid(incomingDeployment.getUuid());
        }

        // The event returned by execute goes back to handleRequest and is written to the response.
        DeploymentRequestedEventAction deploymentRequestedEventAction = deploymentPipelineResolver.resolvePipelineForDeployment(incomingDeployment);
        return deploymentRequestedEventAction.execute(incomingDeployment);
    }

    /**
     * Builds the error text from the resource bundle in the deployment log locale, filling in the
     * source name, the handler id and the error's localized message. When an event exists, it logs
     * a diagnostic on that event's deployment and retries writing the response. If that fails too,
     * the message switches to the response-update key and a second diagnostic carrying the
     * response error is logged. Finally it logs the last message built, counts a failed deployment
     * and sets 500.
     */
    private void updateFailedResponse(
            HttpServletResponse response,
            DeploymentRequestMessageHandler deploymentRequestMessageHandler,
            String sourceName,
            DeploymentEvent mostRecentDeploymentEvent,
            Exception error,
            Long remoteEnvironmentId) {
        // Everything below runs as admin, including the bundle lookup and the writes to the
        // deployment document.
        SpringSecurityContextHelper.runAsAdmin(() -> {
            String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
                    "text.java.com.torneno.core.design-deployments.resources",
                    REQUEST_ERROR_KEY,
                    deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
                    sourceName,
                    deploymentRequestMessageHandler.getHandlerId(),
                    error.getLocalizedMessage());

            // The event is null when the failure came before any event was produced, for example
            // inside startDeploymentOnTarget; in that case nothing is written to the deployment
            // log.
            if (mostRecentDeploymentEvent != null) {
                try {
                    deploymentManager.getDeploymentDocumentManager()
                            .logDiagnostic(
                                    mostRecentDeploymentEvent.getDeployment(),
                                    new Diagnostic(Diagnostic.Level.ERROR, error, errorMessage));
                    // Sends the event again, because the original failure may have come from the
                    // first updateHttpResponse call.
                    deploymentRequestMessageHandler.updateHttpResponse(response, mostRecentDeploymentEvent, remoteEnvironmentId);
                } catch (Exception responseError) {
                    errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
                            "text.java.com.torneno.core.design-deployments.resources",
                            RESPONSE_UPDATE_KEY,
                            deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
                            sourceName,
                            deploymentRequestMessageHandler.getHandlerId(),
                            error.getLocalizedMessage());

                    deploymentManager.getDeploymentDocumentManager()
                            .logDiagnostic(
                                    mostRecentDeploymentEvent.getDeployment(),
                                    new Diagnostic(Diagnostic.Level.ERROR, responseError, errorMessage));
                }
            }
            // Logs whichever message was built last, so the response-update text is used when the
            // retry failed.
            LOG.error(errorMessage, error);
            ProductMetricsAggregatedDataCollector.recordData("deploymentMgr.appContext.deploymentFailed");
            // Runs after the retried write, whatever its outcome.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        });
    }

}
