/*
 * Handles APPLICATION_PACKAGES async deployment tasks by turning an application UUID argument into
 * a set of package summaries. processDeploymentTask first validates the task type and argument
 * count. It then reads the UUID from the single argument, runs buildPackageDataResultSet as the
 * deployment username through SpringSecurityContextHelper.runAs, and passes the wrapped set to the
 * task's result consumer. buildPackageDataResultSet loads the application's packages, fetches
 * their object, database script and plugin counts in three batched calls, and merges each package
 * with its counts into a PackageDataResult.
 */
package com.torneno.designdeployments.applicationPackages;

import com.torneno.core.expr.portable.Value;
import com.torneno.deploymentpackages.persistence.entities.Package;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType;
import com.torneno.designdeployments.core.observer.AsyncTaskObserver;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationPackagesObserver implements AsyncTaskObserver{
	private static final Logger LOG = LoggerFactory.getLogger(ApplicationPackagesObserver.class);
	/**
	 * The argument list must hold exactly one value, the application UUID at index 0, and
	 * validateTask enforces both bounds.
	 */
	private final static int MIN_PARAMETERS = 1;
	private final static int MAX_PARAMETERS = 1;
	private final static int APPLICATION_UUID_PARAM_INDEX = 0;
	/**
	 * getSupportedTaskTypes returns this set as-is, and validateTask checks it again, so a task of
	 * another type that still reaches this observer is rejected.
	 */
	private final Set<TaskType> supportedTaskTypes = Collections.singleton(TaskType.APPLICATION_PACKAGES);
	private final PackageService packageService;
	private final DeploymentManager deploymentManager;
	
	public ApplicationPackagesObserver(
			PackageService packageService,
			DeploymentManager deploymentManager) {
		this.packageService = packageService;
		this.deploymentManager = deploymentManager;
	}
	
	/**
	 * When validation fails this returns false without calling the consumer; otherwise it delivers
	 * exactly one result and returns true.
	 */
	@Override
	public boolean processDeploymentTask(DeploymentAsyncTask task, TaskResultConsumer taskResultConsumer){
		if (validateTask(task)){
			String applicationUuid = task.getArguments().get(APPLICATION_UUID_PARAM_INDEX).toString();
			String deployAsUsername = deploymentManager.getDeploymentUsername();
			// The lambda cannot assign a local variable, so the result comes out through this
			// holder and is read after runAs returns.
			AtomicReference<Set<PackageDataResult>> packageDataResults = new AtomicReference<>();
			SpringSecurityContextHelper.runAs(deployAsUsername, ()-> {
				packageDataResults.set(buildPackageDataResultSet(applicationUuid));
			});
			taskResultConsumer.accept(new ApplicationPackagesDataResult(packageDataResults.get()));
			return true;
		}
		return false;
	}
	
	/**
	 * Every check runs without stopping early, so each problem is logged; a null or empty argument
	 * list logs twice, once as empty and once with a size of 0.
	 */
	private boolean validateTask(DeploymentAsyncTask task){
		boolean isValid = true;
		List<Value> argumentsList = task.getArguments();

		if (!supportedTaskTypes.contains(task.getTaskType())){
			LOG.warn("ApplicationPackagesObserver does not support the DeploymentAsyncTask with the type " + task.getTaskType() + ": " + task);
			isValid = false;
		}
		if (CollectionUtils.isEmpty(argumentsList)){
			LOG.warn("ApplicationPackagesObserver requires at least " + MIN_PARAMETERS + " and at most " + MAX_PARAMETERS + " parameters, but found none: " + task);
			isValid = false;
		}
		int argsSize = argumentsList == null ? 0 : argumentsList.size();
		if (argsSize < MIN_PARAMETERS || argsSize > MAX_PARAMETERS){
			LOG.warn("ApplicationPackagesObserver requires at least " + MIN_PARAMETERS + " and at most " + MAX_PARAMETERS + " parameters, but found " + argsSize + " parameters: " + task);
			isValid = false;
		}
		return isValid;
	}
	
	Set<PackageDataResult> buildPackageDataResultSet(String applicationUuid) {
		DataSubset<Package, String> appPackagesData = packageService.queryPackagesByAppUuid(null, new PagingInfo(0, -1), applicationUuid);
		List<Package> packages = appPackagesData.getData();
		// All three count lookups take the same set of package ids; a package with no entry in a
		// map gets a null count from Map.get, not zero.
		Map<Long, Long> packageIdToObjectCountMap = packageService.getPackageObjectCountsForPackages(packages.stream().map(Package::getId).collect(Collectors.toSet()));
		Map<Long, Long> packageIdToDbScriptCountMap = packageService.getDbScriptCountsForPackages(packages.stream().map(Package::getId).collect(Collectors.toSet()));
		Map<Long, Long> packageIdToPluginCountMap = packageService.getPackagePluginCountsForPackages(packages.stream().map(Package::getId).collect(Collectors.toSet()));
		// Collectors.toSet keeps no ordering, so the query order of the packages is lost;
		// PackageDataResult does not override equals, so each package gives its own entry.
		return packages.stream().map(pkg -> convertToPackageDataResult(pkg, packageIdToObjectCountMap.get(pkg.getId()), packageIdToDbScriptCountMap.get(pkg.getId()), packageIdToPluginCountMap.get(pkg.getId()))
		).collect(Collectors.toSet());
	}
		
	/**
	 * Timestamps are epoch milliseconds rendered by Instant.toString as ISO-8601 UTC strings, for
	 * example 0 becomes 1970-01-01T00:00:00Z; a customization file is reported whenever the
	 * package's icf document id is non-null.
	 */
	private PackageDataResult convertToPackageDataResult(Package pkg, Long objectCount, Long dbScriptCount, Long pluginCount){
		return new PackageDataResult.PackageDataResultBuilder()
		.setUuid(pkg.getUuid())
		.setName(pkg.getName())
		.setDescription(pkg.getDescription())
		.setObjectCount(objectCount)
		.setProjMgmtUrl(pkg.getProjMgmtUrl())
		.setDbScriptCount(dbScriptCount)
		.setPluginCount(pluginCount)
		.setHasCustomizationFile(pkg.getIcfDocumentId() != null)
		.setCreatedTimestamp(Instant.ofEpochMilli(pkg.getCreatedTs()).toString())
		.setLastModifiedTimestamp(Instant.ofEpochMilli(pkg.getModifiedTs()).toString())
		.setDataSourceUuid(pkg.getDataSourceUuid())
		.build();
	}

	
	@Override
	public Set<TaskType> getSupportedTaskTypes() {
		return supportedTaskTypes;
	}
}
