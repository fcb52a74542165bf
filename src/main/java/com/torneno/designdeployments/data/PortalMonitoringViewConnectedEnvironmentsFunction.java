/*
 * An expression function that fetches portal monitoring metrics from one connected environment and
 * returns them as a dictionary. eval chooses the portal UUIDs (every local portal, or only those
 * of one application), sends them with the time window through PortalMonitoringViewDataRetriever,
 * and converts the reply with PortalsMonitoringViewHelper. Along the way it records the handler
 * latency, the total latency and success or error counts in the Prometheus metrics. Any exception
 * inside the try returns a failure dictionary instead of being thrown.
 */
package com.torneno.designdeployments.data;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.portal.monitoring.PortalMonitoringViewPrometheusMetrics;
import com.torneno.portal.persistence.Portal;
import com.torneno.portal.persistence.PortalService;
import com.torneno.publicportal.helpers.PortalMonitoringViewMetricsData;
import com.torneno.publicportal.helpers.PortalsMonitoringViewHelper;
import com.google.common.base.Stopwatch;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalMonitoringViewConnectedEnvironmentsFunction extends Function {

    public static final String FN_NAME = "prtl_portalMonitoringViewConnectedEnvironmentsFunction";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private static final Logger LOG = LoggerFactory.getLogger(PortalMonitoringViewConnectedEnvironmentsFunction.class);
    /**
     * The keyword names follow argument order; eval reads environment id, time range and app id at
     * positions 0, 1 and 2.
     */
    private static final String[] KEYWORDS = { "environmentId", "timeRange", "appId" };

    private final PortalMonitoringViewDataRetriever portalMonitoringViewDataRetriever;
    private final PortalService portalService;
    private final ExtendedApplicationService extendedApplicationService;
    /**
     * Marked transient, so Java serialization skips this field even though the other service
     * fields are kept.
     */
    private final transient PortalMonitoringViewPrometheusMetrics portalMonitoringViewPrometheusMetrics;

    public PortalMonitoringViewConnectedEnvironmentsFunction(PortalMonitoringViewDataRetriever portalMonitoringViewDataRetriever, PortalService portalService,
            ExtendedApplicationService extendedApplicationService, PortalMonitoringViewPrometheusMetrics portalMonitoringViewPrometheusMetrics) {
        this.portalMonitoringViewDataRetriever = portalMonitoringViewDataRetriever;
        this.portalService = portalService;
        this.extendedApplicationService = extendedApplicationService;
        this.setKeywords(KEYWORDS);
        this.portalMonitoringViewPrometheusMetrics = portalMonitoringViewPrometheusMetrics;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // Started before argument checking, so the total latency covers the whole call, remote
        // request included.
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Requires exactly three arguments. This check runs outside the try, so whatever it raises
        // is not turned into the failure dictionary below.
        super.check(value, 3, 3);
        try {
            Long connEnvId = value[0].longValue();
            Long timeWindow = value[1].longValue();
            List<String> portalUuids;
            // A null app id means every portal known to PortalService; otherwise only that
            // application's portals are sent.
            if (value[2].isNull()) {
                portalUuids = portalService.getAll().stream().map(Portal::getUuid).collect(
                        Collectors.toList());
            } else {
                Long appId = value[2].longValue();
                portalUuids = PortalsMonitoringViewHelper.getPortalsByAppId(this.extendedApplicationService, appId);
            }
            // Times only the remote round trip and response parsing, separately from the
            // function's total time.
            Stopwatch handlerStopwatch = Stopwatch.createStarted();
            PortalMonitoringViewMetricsData portalMonitoringViewMetricsData = portalMonitoringViewDataRetriever.getPortalMonitoringViewConnectedEnvironmentMetrics(timeWindow, portalUuids, connEnvId);
            portalMonitoringViewPrometheusMetrics.recordLatencyPortalsConnectedEnvironmentsHandler(handlerStopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
            Value result = PortalsMonitoringViewHelper.transformPortalMonitoringViewDataIntoSailTypes(portalMonitoringViewMetricsData);
            // Success metrics are recorded only when the dictionary's "success" entry equals
            // Value.TRUE, and total latency is recorded only for successes. A false result
            // increments only the error count, and the exception path below records no metrics at
            // all.
            if (((ImmutableDictionary) result.getValue()).get("success").equals(Value.TRUE)) {
                portalMonitoringViewPrometheusMetrics.recordLatencyPortalMonitoringViewConnectedEnvironmentsFunction(stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
                portalMonitoringViewPrometheusMetrics.recordSuccessCountPortalMonitoringViewConnectedEnvironmentsFunction();
            } else {
                portalMonitoringViewPrometheusMetrics.recordErrorCountPortalMonitoringViewConnectedEnvironmentsFunction();
            }
            return result;
        } catch (Exception e) {
            LOG.error("Exception caught fetching portals monitoring view metrics in connected environments", e);
            // The failure result has the same dictionary shape as a real reply, with success
            // false, null data and an empty list, so callers can always read "success".
            return PortalsMonitoringViewHelper.transformPortalMonitoringViewDataIntoSailTypes(new PortalMonitoringViewMetricsData(false, null, Collections.emptyList()));
        }
    }
}
