/*
 * Expression function that gives the deployments grid the applications the caller may see that
 * have also been deployed. It picks an ApplicationService, escalated to admin for deployment
 * reviewers, pages all applications sorted by name, and keeps those whose uuid is in
 * DeploymentService's deployed set. The result is a map of two parallel string lists keyed by
 * APP_UUID_KEY and APP_NAME_KEY, and the query time is recorded as a product metric on every call.
 */
package com.torneno.designdeployments.functions.tab.grids;

import com.torneno.common.config.LegacyServiceProvider;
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
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Returns the uuids and names of deployed applications that the current user can see
 */
public class GetVisibleApplicationsFunction extends Function {
	public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_grids_getVisibleApplications");
	private static final long serialVersionUID = 1L;

	/**
	 * Keys of the returned map; position i in the uuid list and position i in the name list
	 * describe the same application.
	 */
	public static final String APP_NAME_KEY = "appNameList";
	public static final String APP_UUID_KEY = "appUuidList";

	private final transient IsUserDeploymentReviewer isUserDeploymentReviewer;
	private final transient LegacyServiceProvider legacyServiceProvider;
	private final transient SecurityEscalator securityEscalator;
	private final transient DeploymentService deploymentService;

	public GetVisibleApplicationsFunction(
			IsUserDeploymentReviewer isUserDeploymentReviewer,
			LegacyServiceProvider legacyServiceProvider,
			SecurityEscalator securityEscalator,
			DeploymentService deploymentService) {
		this.isUserDeploymentReviewer = isUserDeploymentReviewer;
		this.legacyServiceProvider = legacyServiceProvider;
		this.securityEscalator = securityEscalator;
		this.deploymentService = deploymentService;
	}

	@Override
	public Value eval(final EvalPath evalPath, final Value[] saiParamArrayRef, final AppianScriptContext aCtx) {
		// Started before any work so the finally block measures the whole call, including calls
		// that fail.
		final Stopwatch stopwatch = new Stopwatch();
		try {
			ApplicationService applicationService;
			// Only obtaining the service is escalated; the later paging call runs on whichever
			// service was returned.
			if (isUserDeploymentReviewer.isCurrentUserDeploymentReviewer()) {
				// deployment reviewers get the application service as admin
				applicationService = securityEscalator.runAsAdmin(
						(Callable<ApplicationService>) legacyServiceProvider::getApplicationService);
			} else {
				applicationService = legacyServiceProvider.getApplicationService();
			}

			// Requested in ascending name order, so both output lists come out in name order.
			final ResultPage applications = applicationService.getApplicationsPaging(
					0, -1, Application.COLUMN_NAME, Constants.SORT_ORDER_ASCENDING,
					true);

			final Set<String> deployedAppUuids = deploymentService.getAllDeployedAppUniqueUuids();

			final List<String> uuidList = new ArrayList<>();
			final List<String> nameList = new ArrayList<>();

			// The system applications home entry is always dropped, then anything not in the
			// deployed uuid set; with no deployed apps both lists are empty.
			Arrays.stream((Application[]) applications.getResults())
					.filter(app -> !"SYSTEM_APPLICATIONS_HOME".equals(app.getUuid()))
					.filter(app -> deployedAppUuids.contains(app.getUuid()))
					.forEach(app -> {
						uuidList.add(app.getUuid());
						nameList.add(app.getName());
					});

			return Type.MAP.valueOf(ImmutableDictionary.of(
					APP_UUID_KEY, Type.LIST_OF_STRING.valueOf(uuidList.toArray(new String[0])),
					APP_NAME_KEY, Type.LIST_OF_STRING.valueOf(nameList.toArray(new String[0])))
			);
		} catch (final Exception e) {
			// Any failure, including the result cast, surfaces as an AppianScriptException with
			// the cause attached.
			throw new AppianScriptException("Failed to retrieve application names for deployments grid", e);
		} finally {
			// Runs on success and failure alike, so the metric also counts failing calls.
			ProductMetricsAggregatedDataCollector.recordData(
					"appdesigner.deploymentsView.queryTime.visibleApplications", stopwatch.measureMillis());
		}
	}
}
