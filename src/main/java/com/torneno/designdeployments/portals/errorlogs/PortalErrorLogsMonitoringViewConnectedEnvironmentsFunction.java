/*
 * Expression function that fetches a portal's error log entries from a connected environment for a
 * range of whole days. It takes four arguments: environment id, start date, end date and portal
 * id. The dates are expanded to UTC midnight and 23:59:59 and sent as epoch milliseconds through
 * the monitoring message handler. The parsed response is returned as a map with success,
 * error_log_entries and contains_more_entries. Metrics record the requested day span, success
 * count and latency, or error count. An unsuccessful response or a caught exception yields the
 * same map shape with success false and null entries.
 */
package com.torneno.designdeployments.portals.errorlogs;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.Cast;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.PortalErrorLogsMonitoringMessageHandler;
import com.torneno.designdeployments.messaging.PortalErrorLogsMonitoringRequestData;
import com.torneno.portal.errorlog.PortalErrorLogEntryMonitoring;
import com.torneno.portal.errorlog.PortalErrorLogMonitoringViewModel;
import com.torneno.portal.monitoring.PortalMonitoringViewPrometheusMetrics;
import com.google.common.base.Stopwatch;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public class PortalErrorLogsMonitoringViewConnectedEnvironmentsFunction extends Function {

    public static final String FN_NAME = "prtl_portalErrorLogsMonitoringViewConnectedEnvironmentsFunction";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    private final static Logger LOG = Logger.getLogger(PortalErrorLogsMonitoringViewConnectedEnvironmentsFunction.class);
    /**
     * Keyword names in the positional order eval reads them: value[0] through value[3].
     */
    private static final String[] KEYWORDS = {"environmentId", "startDate", "endDate", "portalId"};
    private static final String SUCCESS = "success";
    private static final String ERROR_LOG_ENTRIES = "error_log_entries";
    private static final String CONTAINS_MORE_ENTRIES = "contains_more_entries";

    private final ConnectedEnvironmentsService connectedEnvironmentsService;
    private final PortalErrorLogsMonitoringMessageHandler messageHandler;
    private final PortalMonitoringViewPrometheusMetrics portalMonitoringViewPrometheusMetrics;

    public PortalErrorLogsMonitoringViewConnectedEnvironmentsFunction(ConnectedEnvironmentsService connectedEnvironmentsService,
                                                                      PortalErrorLogsMonitoringMessageHandler messageHandler,
                                                                      PortalMonitoringViewPrometheusMetrics portalMonitoringViewPrometheusMetrics) {
        setKeywords(KEYWORDS);
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        this.messageHandler = messageHandler;
        this.portalMonitoringViewPrometheusMetrics = portalMonitoringViewPrometheusMetrics;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        Stopwatch stopwatch = Stopwatch.createStarted();
        // Exactly four arguments are required, matching the keywords.
        super.check(value, 4, 4);
        Long connEnvId = value[0].longValue();

        // The integer date argument is converted to a Java date, and only its calendar day is
        // kept; the start is pinned to 00:00:00 so the whole first day is included.
        LocalDateTime startDateTime = Cast.toJavaDate(value[1].intValue())
                .toLocalDate()
                .atTime(0, 0, 0);
        long startDateTimeInMillis = startDateTime
                .atZone(ZoneId.of("UTC"))
                .toInstant()
                .toEpochMilli();
        // The end is pinned to 23:59:59 on its day, so a one-day range spans from 00:00:00 to
        // 23:59:59 UTC, which is 86,399,000 ms.
        LocalDateTime endDateTime = Cast.toJavaDate(value[2].intValue())
                .toLocalDate()
                .atTime(23, 59, 59);
        long endDateTimeInMillis = endDateTime
                .atZone(ZoneId.of("UTC"))
                .toInstant()
                .toEpochMilli();
        String portalId = value[3].toString();

        // The day count is whole days between the two times: the same day gives 0, and consecutive
        // days give 1 because the span is 47h59m59s. It is recorded before the request, so it is
        // recorded even if the request fails.
        portalMonitoringViewPrometheusMetrics.recordUserRequestedTimeRangePortalConnectedEnvironmentErrorLogsMonitoringViewFunction(ChronoUnit.DAYS.between(startDateTime, endDateTime));
        // Argument parsing and request building happen outside the try, so failures up to here
        // propagate instead of producing the failure map.
        HttpEntity httpRequest = messageHandler.createHttpRequest(new PortalErrorLogsMonitoringRequestData(startDateTimeInMillis, endDateTimeInMillis, portalId));
        HttpResponse httpResponse = null;
        try {
            httpResponse = connectedEnvironmentsService.makeFeatureRequest(connEnvId, DeploymentHandlerType.PORTALS_ERROR_LOGS_HANDLER_ID.getHandlerId(), httpRequest);
            // Parsing is inside the try, so a malformed response also ends in the failure map and
            // is counted as an error.
            PortalErrorLogMonitoringViewModel portalErrorLogMonitoringViewModel = messageHandler.processHttpResponse(httpResponse);

            // This path logs but records neither an error count nor latency, unlike the exception
            // path below.
            if(!portalErrorLogMonitoringViewModel.success()) {
                LOG.error("Unable to fetch portal error logs for connected environment");
                return buildAndReturnUnsuccessfulResponse();
            }

            ImmutableDictionary[] errorLogEntryListAsImmutableDictionaryList = PortalErrorLogEntryMonitoring.getErrorLogEntryListAsImmutableDictionaryList(portalErrorLogMonitoringViewModel.portalErrorLogs());
            portalMonitoringViewPrometheusMetrics.recordSuccessCountPortalConnectedEnvironmentErrorLogsMonitoringViewFunction();
            // Latency is recorded only on the success path, measured from the start of eval
            // including argument parsing.
            portalMonitoringViewPrometheusMetrics.recordInvocationLatencyPortalConnectedEnvironmentErrorLogsMonitoringView(stopwatch
                    .stop()
                    .elapsed(TimeUnit.MILLISECONDS));
            // contains_more_entries is a boolean flag from the response, and error_log_entries is
            // the converted list of entry maps.
            return Type.MAP.valueOf(
                    ImmutableDictionary.of(
                            SUCCESS, Value.TRUE,
                            ERROR_LOG_ENTRIES, Type.LIST_OF_MAP.valueOf(errorLogEntryListAsImmutableDictionaryList),
                            CONTAINS_MORE_ENTRIES, portalErrorLogMonitoringViewModel.containsMoreErrors() ? Value.TRUE : Value.FALSE
                    )
            );
        } catch(Exception e) {
            // Any exception from the request, the response parsing or the entry conversion is
            // counted, logged with its stack trace and turned into the failure map.
            portalMonitoringViewPrometheusMetrics.recordErrorCountPortalConnectedEnvironmentErrorLogsMonitoringViewFunction();
            LOG.error(e, e);
            return buildAndReturnUnsuccessfulResponse();
        }
    }

    /**
     * Keeps the same three keys as the success map so callers can read them uniformly, with
     * entries null and contains_more_entries false.
     */
    private static Value buildAndReturnUnsuccessfulResponse() {
        return Type.MAP.valueOf(
                ImmutableDictionary.of(
                        SUCCESS, Value.FALSE,
                        ERROR_LOG_ENTRIES, Type.NULL.nullValue(),
                        CONTAINS_MORE_ENTRIES, Value.FALSE
                )
        );
    }
}
