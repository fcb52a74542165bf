/*
 * Answers a connected environment's request for the audit details of every deployment sharing one
 * audit UUID. The message handler extracts the UUID from the request, and the deployment manager
 * finds the matching deployments. Each deployment is mapped to an audit info record that carries a
 * link into this site's deployments page, and the message handler writes the list back tagged with
 * the caller's environment id. The handler is enabled only while deployment auditing is toggled
 * on. Every request records its elapsed time in the shared auditing metrics collector, whether it
 * succeeds, finds nothing or fails.
 */
package com.torneno.designdeployments.handler;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.portable.environment.FeatureTogglesProvider;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.DeploymentAuditInfo;
import com.torneno.designdeployments.messaging.GetAuditInfoByAuditUuidMessageHandler;
import com.torneno.designdeployments.monitoring.DplAuditingMetricsCollector;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.expr.server.fn.applicationdesigner.UrlEncodeUuid;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAuditInfoByAuditUuidConnEnvHandler implements ConnectedEnvironmentsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(GetAuditInfoByAuditUuidConnEnvHandler.class);
    private static final String[] HANDLER_CAPABILITIES = {DeploymentHandlerType.GET_AUDIT_INFO_HANDLER_ID.getHandlerId()};
    /**
     * One collector is shared by all instances; getDplAuditingMetricsCollector exposes it.
     */
    private static final DplAuditingMetricsCollector DPL_AUDITING_METRICS_COLLECTOR = DplAuditingMetricsCollector.DPL_AUDITING_METRICS_COLLECTOR;
    private final GetAuditInfoByAuditUuidMessageHandler messageHandler;
    private final DeploymentManager deploymentManager;
    private final FeatureTogglesProvider featureTogglesProvider;

    public GetAuditInfoByAuditUuidConnEnvHandler(GetAuditInfoByAuditUuidMessageHandler messageHandler, DeploymentManager deploymentManager, FeatureTogglesProvider featureTogglesProvider) {
        this.messageHandler = messageHandler;
        this.deploymentManager = deploymentManager;
        this.featureTogglesProvider = featureTogglesProvider;
    }

    @Override
    public String getBasePath() {
        return DeploymentHandlerType.GET_AUDIT_INFO_HANDLER_ID.getHandlerId();
    }

    @Override
    public boolean isEnabled() {
        // Read from the toggles provider on every call rather than cached at construction.
        return featureTogglesProvider.getFeatureToggles().isDeploymentAuditingEnabled();
    }

    @Override
    public String[] getCapabilities() {
        return Arrays.copyOf(HANDLER_CAPABILITIES, HANDLER_CAPABILITIES.length);
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) {
        // Started before parsing, so the latency recorded in finally spans the whole request,
        // including the 204 early return and failures.
        Stopwatch stopwatch = new Stopwatch();
        try {
            String auditUuid = messageHandler.processHttpRequest(request);
            List<Deployment> deploymentsToAudit = deploymentManager.queryDeploymentsByAuditUuid(auditUuid);

            // No matching deployments yields 204 with no body rather than an empty list; the
            // finally block still records latency.
            if (deploymentsToAudit.isEmpty()) {
                response.setStatus(HttpServletResponse.SC_NO_CONTENT);
                return;
            }

            // One audit record per deployment, kept in the order the query returned them.
            List<DeploymentAuditInfo> deploymentAuditInfoList = deploymentsToAudit.stream()
                    .map(this::buildDeploymentAuditInfo)
                    .collect(Collectors.toList());
            // The environment id is read with admin rights and sent with the list.
            messageHandler.updateHttpResponse(response, deploymentAuditInfoList, runAsAdmin(() -> authenticationContext.getConnectedEnvironment().getId()));

        } catch (Exception e) {
            // The 500 status is set before the log message is built, so it stands even if the name
            // lookup for the log throws.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            LOG.error(String.format("Failed to process the audit info request [%s] sent from the connected environment '%s': %s",
                    messageHandler.getHandlerId(),
                    runAsAdmin(() -> authenticationContext.getConnectedEnvironment().getName()),
                    e.getMessage()), e);
        } finally {
            DPL_AUDITING_METRICS_COLLECTOR.recordDeploymentOnTargetLatency(stopwatch);
        }
    }

    /**
     * Copies status, creation time, audit UUID, UUID and type from the deployment and adds a link
     * made of the suite base URI, then "/design/deployments/", then the URL-encoded deployment
     * UUID. For example, base URI B and deployment UUID U give B/design/deployments/ followed by
     * the encoded form of U.
     */
    public DeploymentAuditInfo buildDeploymentAuditInfo(Deployment deployment) {
        return new DeploymentAuditInfo(deployment.getStatus(),
                            deployment.getCreatedTs(),
                            getBaseUri() + "/design/deployments/" + UrlEncodeUuid.urlEncodeStandardUuid(deployment.getUuid()),
                            deployment.getAuditUuid(),
                            deployment.getUuid(),
                            deployment.getType());
    }

    <T> T runAsAdmin(Callable<T> c) {
        return SpringSecurityContextHelper.runAsAdmin(c);
    }

    String getBaseUri() {
        // Read from the global evaluation environment's settings on each call rather than stored
        // in the handler.
        return EvaluationEnvironment.getSettingsProvider().getSuiteBaseUri();
    }

    public DplAuditingMetricsCollector getDplAuditingMetricsCollector() {
        return DPL_AUDITING_METRICS_COLLECTOR;
    }
}
