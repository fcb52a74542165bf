/*
 * Collects deployment audit records for one audit UUID from the local environment and from every
 * connected environment, turns each record into a DTO and returns them as one list sorted by
 * timestamp. eval checks the two arguments, gathers local records first and remote records second,
 * sorts the combined list by the locale's text direction, records latency and converts the list to
 * a script value. Remote records are fetched on the calling thread when there is one environment,
 * and on a small dedicated ForkJoinPool when there are more. createAuditInfoDto is the single
 * point where any record, local or remote, becomes a DTO.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.common.I18nUtils;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.connectedenvironments.functions.ConnectedEnvironmentsCdtUtils;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.DeploymentAuditInfo;
import com.torneno.designdeployments.monitoring.DplAuditingMetricsCollector;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.ConnectedEnvironmentDto;
import com.torneno.type.cdt.DeploymentAuditInfoDto;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetAuditInfoFromAllEnvs extends Function {
    public static final Id FN_ID =
            new Id(Domain.SYS, "dpl_app_getAuditInfoFromAllEnvs");
    private static final Logger LOG = LoggerFactory.getLogger(GetAuditInfoFromAllEnvs.class);
    /**
     * Keyword order matches the argument positions read in eval: value[0] is the audit UUID and
     * value[1] the source deployment UUID.
     */
    private static final String[] KEYWORDS = {"auditUuid", "sourceDeploymentUuid"};
    /**
     * Upper bound on the thread pool size for the remote fetch; getThreadPoolSize may pick fewer.
     */
    private static final int MAX_THREADS_FOR_CALL = 5;
    private static final long serialVersionUID = 1L;

    private static final String UNKNOWN_REMOTE_ENVIRONMENT_NAME_KEY =
            "deploymentFunction.unknownConnectedEnvironmentName";
    private static final Comparator AUDIT_INFO_ASC_ORDER =
            Comparator.comparing(DeploymentAuditInfoDto::getTimestamp);
    /**
     * Reverse of the ascending timestamp order, chosen in eval for right-to-left locales.
     */
    private static final Comparator AUDIT_INFO_DESC_ORDER =
            AUDIT_INFO_ASC_ORDER.reversed();
    /**
     * The services are transient, so Java serialization of this function skips them and only the
     * constructor sets them.
     */
    private final transient ConnectedEnvironmentsService connectedEnvironmentsService;
    private final transient TypeService typeService;
    private final transient DeploymentManager deploymentManager;
    /**
     * One shared collector instance, exposed through getDplAuditingMetricsCollector.
     */
    private static final DplAuditingMetricsCollector DPL_AUDITING_METRICS_COLLECTOR = DplAuditingMetricsCollector.DPL_AUDITING_METRICS_COLLECTOR;

    public GetAuditInfoFromAllEnvs(
            TypeService typeService,
            ConnectedEnvironmentsService connectedEnvironmentsService,
            DeploymentManager deploymentManager) {
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        this.deploymentManager = deploymentManager;
        this.typeService = typeService;
        // Registers the keyword names so callers can pass the two arguments by name.
        setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        // Requires exactly two arguments, no more and no fewer.
        check(value, 2, 2);
        // Started before any lookup, so the recorded latency covers the local fetch, the remote
        // fetch and the sort.
        Stopwatch stopwatch = new Stopwatch();
        String auditUuid = value[0].toString();
        String sourceDeploymentUuid = value[1].toString();
        List<DeploymentAuditInfoDto> resultList = new ArrayList<>();
        // An empty audit UUID or the sentinel "UNSPECIFIED_AUDIT_UUID" skips every lookup; an
        // empty list is still sorted, timed and returned.
        if (StringUtils.isNotEmpty(auditUuid) && !auditUuid.equals("UNSPECIFIED_AUDIT_UUID")) {
            resultList.addAll(getLocalDeploymentAuditInfo(auditUuid, sourceDeploymentUuid));
            resultList.addAll(getRemoteDeploymentAuditInfo(context, auditUuid));
        }
        // Right-to-left locales get newest first; others get oldest first. For timestamps 10 and
        // 20 that gives [20, 10] and [10, 20].
        if (I18nUtils.isRtl(context.getLocale())) {
            resultList.sort(AUDIT_INFO_DESC_ORDER);
        } else {
            resultList.sort(AUDIT_INFO_ASC_ORDER);
        }
        DPL_AUDITING_METRICS_COLLECTOR.recordDeploymentOnSourceLatency(stopwatch);
        return ConnectedEnvironmentsCdtUtils.cdtListToValue(resultList);
    }

    private List<DeploymentAuditInfoDto> getLocalDeploymentAuditInfo(String auditUuid, String sourceDeploymentUuid) {
        String localEnvironmentName = deploymentManager.getDeploymentDocumentManager().getLocalEnvironmentName();
        // Runs as admin, so the local lookup does not depend on the caller's own permissions.
        List<DeploymentAuditInfo> auditInfoForLocal = SpringSecurityContextHelper.runAsAdmin(() -> deploymentManager.getLocalDeploymentAuditInfo(auditUuid));
        return auditInfoForLocal.stream()
                .map(deploymentAuditInfo -> {
                    // The local record whose UUID equals the source deployment UUID gets no URL;
                    // every other local record keeps its URL.
                    boolean hideUrl = deploymentAuditInfo.getUuid().equals(sourceDeploymentUuid);
                    return createAuditInfoDto(deploymentAuditInfo, localEnvironmentName, hideUrl);
                })
                .collect(Collectors.toList());
    }

    private List<DeploymentAuditInfoDto> getRemoteDeploymentAuditInfo(AppianScriptContext context, String auditUuid) {
        List<ConnectedEnvironmentDto> environments = connectedEnvironmentsService.getEnvironments();
        int ceSize = environments.size();
        // With no connected environments there are no remote records to add.
        if (ceSize <= 0) {
            return Collections.emptyList();
        }
        if (ceSize == 1) {
            // A single environment is queried directly on the current thread, without creating a
            // pool.
            return getDeploymentAuditInfoFromConnectedEnvironment(context, auditUuid, environments.get(0).getId());
        }
        // A parallel stream started inside a task submitted to this pool runs on the pool's
        // threads rather than the common pool. For 8 environments on 4 processors the size is
        // min(4 - 1, min(8, 5)) = 3.
        ForkJoinPool threadPool = new ForkJoinPool(getThreadPoolSize(ceSize));
        try {
            // get() blocks until every environment has answered. An exception from any one
            // environment comes back as an ExecutionException, and the results from all the others
            // are then dropped.
            List<List<DeploymentAuditInfoDto>> nestedListOfDtos = threadPool.submit(
                    () -> environments.stream()
                            .parallel()
                            .map(ConnectedEnvironmentDto::getId)
                            .filter(Objects::nonNull)
                            .map(envId -> getDeploymentAuditInfoFromConnectedEnvironment(context, auditUuid, envId))
                            .collect(Collectors.toList())
            ).get();

            // Flattens the per-environment lists into one list, dropping null entries.
            return nestedListOfDtos.stream()
                    .flatMap(Collection::stream)
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        } catch (InterruptedException e) {
            LOG.warn("Unexpected Interrupted Exception", e);
            // Restores the interrupt flag that was cleared when InterruptedException was thrown,
            // so callers further up can still see it.
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            LOG.warn("Unexpected exception retrieving audit information from environments", e);
        } finally {
            // In finally, so the pool's threads are stopped on success and on failure alike.
            threadPool.shutdownNow();
        }
        // Reached only after one of the caught exceptions, so any failure yields no remote records
        // at all.
        return Collections.emptyList();
    }

    private List<DeploymentAuditInfoDto> getDeploymentAuditInfoFromConnectedEnvironment(AppianScriptContext context, String auditUuid, Long envId) {
        String tempEnvironmentName;
        try {
            // A failed name lookup does not stop the fetch: the records are still read and
            // labelled with a localized "unknown environment" text.
            tempEnvironmentName = connectedEnvironmentsService.getConnectedEnvironment(envId).getName();
        } catch (EnvironmentException e) {
            LOG.error("Failed to get environment with environmentID: {}", envId, e);
            tempEnvironmentName = ResourceFromBundleAppianInternal.getInternationalizedValue("text.java.com.torneno.core.design-deployments.resources", UNKNOWN_REMOTE_ENVIRONMENT_NAME_KEY, context.getLocale());
        }
        // Effectively final copy, which the lambda below requires.
        String environmentName = tempEnvironmentName;
        // Exceptions thrown here are not caught in this method and reach the caller.
        List<DeploymentAuditInfo> deploymentAuditInfoList = deploymentManager.getRemoteDeploymentAuditInfo(auditUuid, envId);
        return deploymentAuditInfoList.stream()
                .map(deploymentAuditInfo -> createAuditInfoDto(deploymentAuditInfo, environmentName, false))
                .collect(Collectors.toList());
    }

    private int getThreadPoolSize(int remoteEnvironmentNumber) {
        // Leaves one processor free, but never goes below one thread.
        int availableProcessors = Math.max(Runtime.getRuntime().availableProcessors() - 1, 1);
        int desiredPoolSize = Math.min(remoteEnvironmentNumber, MAX_THREADS_FOR_CALL);
        return Math.min(availableProcessors, desiredPoolSize);
    }

    private DeploymentAuditInfoDto createAuditInfoDto(DeploymentAuditInfo deploymentAuditInfo, String environmentName, boolean hideUrl) {
        DeploymentAuditInfoDto deploymentAuditInfoDto = new DeploymentAuditInfoDto(typeService);
        deploymentAuditInfoDto.setEnvironmentName(environmentName);
        deploymentAuditInfoDto.setStatus(deploymentAuditInfo.getDeploymentStatus().toString());
        // When hideUrl is true the URL is never set on the DTO.
        if (!hideUrl) {
            deploymentAuditInfoDto.setUrl(deploymentAuditInfo.getDeploymentDetailsUrl());
        }
        // Timestamp(long) reads the value as milliseconds since the epoch.
        deploymentAuditInfoDto.setTimestamp(new Timestamp(deploymentAuditInfo.getTimeStamp()));
        deploymentAuditInfoDto.setIsOriginalOutgoingDeployment(deploymentAuditInfo.describesOriginalOutgoingDeployment());
        deploymentAuditInfoDto.setType(deploymentAuditInfo.getDeploymentType().toString());
        return deploymentAuditInfoDto;
    }

    public DplAuditingMetricsCollector getDplAuditingMetricsCollector() {
        return DPL_AUDITING_METRICS_COLLECTOR;
    }
}
