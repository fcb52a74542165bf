/*
 * eval collects every application the caller can access through DeploymentAppUtils and keeps those
 * whose uuid is in DeploymentService's set of deployed uuids. It returns their uuids, names and
 * prefixes as three string lists in one map keyed by APP_UUID_KEY, APP_NAME_KEY and
 * APP_PREFIX_KEY. The lists are aligned by index, the same layout
 * DeploymentApplicationSuggestionFunction takes as its visible-app arguments. Any failure is
 * rethrown as AppianScriptException, and the elapsed time is recorded as a metric either way.
 */
package com.torneno.designdeployments.functions.tab.grids;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.util.DeploymentAppUtils;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Returns lists of uuids/names/prefixes of the accessible apps that have been deployed before.
 */
public class GetVisiblePreviouslyDeployedAppsFunction extends Function {
    public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_grids_getVisiblePreviouslyDeployedApps");

    private static final long serialVersionUID = 1L;
    /**
     * Callers read the three returned lists by these key names, so renaming one changes the
     * result's shape.
     */
    public static final String APP_NAME_KEY = "appNameList";
    public static final String APP_UUID_KEY = "appUuidList";
    public static final String APP_PREFIX_KEY = "appPrefixList";

    private final transient IsUserDeploymentReviewer isUserDeploymentReviewer;
    private final transient ApplicationService applicationService;
    private final transient SecurityEscalator securityEscalator;
    private final transient DeploymentService deploymentService;

    public GetVisiblePreviouslyDeployedAppsFunction(IsUserDeploymentReviewer isUserDeploymentReviewer,
                                                    ApplicationService applicationService, SecurityEscalator securityEscalator,
                                                    DeploymentService deploymentService) {
        this.isUserDeploymentReviewer = isUserDeploymentReviewer;
        this.applicationService = applicationService;
        this.securityEscalator = securityEscalator;
        this.deploymentService = deploymentService;
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        // The stopwatch is created before both lookups, so the recorded time covers the two
        // service calls as well as the filtering.
        Stopwatch stopwatch = new Stopwatch();
        try {
            final Application[] applications = DeploymentAppUtils
                    .getAllAccessibleApplications(securityEscalator, isUserDeploymentReviewer, applicationService);
            // The deployed uuids are fetched once before the stream, so the filter below tests
            // membership in this set instead of calling the service for each app.
            final Set<String> deployedAppUuids = deploymentService.getAllDeployedAppUniqueUuids();

            final List<String> uuidList = new ArrayList<>();
            final List<String> nameList = new ArrayList<>();
            final List<String> prefixList = new ArrayList<>();

            // The entry with uuid SYSTEM_APPLICATIONS_HOME is always dropped, even if it was
            // deployed. Each kept app adds one element to all three lists in the same step, so the
            // lists keep equal length and alignment even when a prefix is null.
            Arrays.stream(applications)
                    .filter(application -> !"SYSTEM_APPLICATIONS_HOME".equals(application.getUuid()))
                    .filter(application -> deployedAppUuids.contains(application.getUuid()))
                    .forEach(application -> {
                        uuidList.add(application.getUuid());
                        nameList.add(application.getName());
                        prefixList.add(application.getPrefix());
                    });

            // Entries keep the order in which getAllAccessibleApplications returned them, and
            // nothing is sorted here. An accessible app that was never deployed yields no entry,
            // and if none qualify the map still holds all three keys with empty lists.
            return Type.MAP.valueOf(ImmutableDictionary
                    .of(APP_UUID_KEY, Type.LIST_OF_STRING.valueOf(uuidList.toArray(new String[0])), APP_NAME_KEY,
                            Type.LIST_OF_STRING.valueOf(nameList.toArray(new String[0])),
                            APP_PREFIX_KEY, Type.LIST_OF_STRING.valueOf(prefixList.toArray(new String[0]))));
        } catch (Exception e) {
            // Failures from the access lookup, the deployed-uuid query or building the map all
            // surface as this one exception, with the original kept as its cause.
            throw new AppianScriptException("Failed to retrieve application names for deployments grid", e);
        } finally {
            // This runs in finally, so the time is recorded whether eval returns or throws.
            ProductMetricsAggregatedDataCollector
                    .recordData("appdesigner.deploymentsView.queryTime.visibleApplications",
                            stopwatch.measureMillis());
        }
    }
}
