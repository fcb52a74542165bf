/*
 * Builds a map from connected environment id, as a string, to whether that environment trusts
 * deployments, for a list of environment dictionaries passed as the single argument. Only entries
 * whose "enabled" field is true and whose "id" is present and non-null are checked. Each check
 * runs as admin on a ForkJoinPool of at most five threads. Interruption or any failed check leaves
 * the map empty, and the elapsed time is recorded in nanoseconds in every case.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetEnvAcceptsDeploymentsMap extends Function {
    private static final Logger LOG = LoggerFactory.getLogger(GetEnvAcceptsDeploymentsMap.class);

    public static final Id FN_ID = new Id(Domain.SYS, "dpl_app_getEnvAcceptDeploymentsMap");

    private static final int MAX_THREADS_FOR_CALL = 5;
    private static final String[] KEYWORDS = { "targetEnvironmentIds" };

    private static final long serialVersionUID = 1L;

    /**
     * Metric name under which eval records the total time of the trust checks.
     */
    public static final String DEPLOYMENT_MGR_TIME_TO_CHECK_ALL_REMOTE_AUTO_DEPLOY = "deploymentMgr" + ".timeToCheckAllRemoteAutoDeploy";

    private final transient DeploymentManager deploymentManager;

    public GetEnvAcceptsDeploymentsMap(DeploymentManager deploymentManager) {
        this.deploymentManager = deploymentManager;
        setKeywords(KEYWORDS);
    }

    /**
     * Pairs an environment id string with its trust flag so the stream can collect straight into a
     * map.
     */
    private static final class IdStringAndEnableFlag {
        private final boolean isEnabled;
        private final String id;

        public IdStringAndEnableFlag(boolean isEnabled, String id) {
            this.isEnabled = isEnabled;
            this.id = id;
        }

        /**
         * Converts the flag to the script's boolean values for the result map.
         */
        public Value isEnabled() {
            return isEnabled ? Value.TRUE : Value.FALSE;
        }

        public String getId() {
            return this.id;
        }
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 1, 1);
        // Casts the argument to a list of maps, whose raw value is read as an array of
        // dictionaries below.
        Value mapValue = Type.LIST_OF_MAP.cast(value[0], context);
        ImmutableDictionary[] dictArray = (ImmutableDictionary[]) mapValue.getValue();
        Map<String, Value> resultMap = new HashMap<>();
        int numEnvs = dictArray.length;
        long nanoStartTime = System.nanoTime();
        // With no entries no pool is created, and an empty map is returned.
        if (numEnvs > 0) {
            // One thread per entry, capped at five: 3 entries give 3 threads and 12 entries give
            // 5.
            ForkJoinPool threadPool = new ForkJoinPool(numEnvs > MAX_THREADS_FOR_CALL ? MAX_THREADS_FOR_CALL : numEnvs);
            try {
                // Collectors.toMap throws on a duplicate id; that failure arrives as an
                // ExecutionException, so resultMap keeps its empty initial value.
                resultMap =
                        threadPool.submit(() -> Arrays.stream(dictArray).parallel().filter((dict) -> dict.get("enabled").booleanValue())
                                .map((dict) -> dict.get("id")).filter((id) -> id != null && !id.isNull())
                                .map((id) -> new IdStringAndEnableFlag(SpringSecurityContextHelper.runAsAdmin(() -> deploymentManager.areDeploymentsTrusted(id.longValue())),
                                        id.toString())).collect(Collectors.toMap(IdStringAndEnableFlag::getId,
                                        IdStringAndEnableFlag::isEnabled))).get();
            } catch (InterruptedException e) {
                LOG.warn("Unexpected Interrupted Exception", e);
                // Re-sets the interrupt flag cleared by the exception.
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                LOG.warn("Unexpected exception retrieving whether deployments are trusted", e);
            } finally {
                // Stops the pool's threads whether the checks succeeded or failed.
                threadPool.shutdownNow();
            }
        }
        // Recorded whether or not the checks ran or succeeded.
        ProductMetricsAggregatedDataCollector.recordTimeNanos(DEPLOYMENT_MGR_TIME_TO_CHECK_ALL_REMOTE_AUTO_DEPLOY, nanoStartTime);

        return Type.MAP.valueOf(ImmutableDictionary.of(resultMap));
    }
}
