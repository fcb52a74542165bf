/*
 * Wraps the set of per-package results that ApplicationPackagesObserver passes to the task result
 * consumer for one application.
 */
package com.torneno.designdeployments.applicationPackages;

import java.util.Set;

public class ApplicationPackagesDataResult {
	
	Set<PackageDataResult> packageDataResults;
	
	public ApplicationPackagesDataResult(Set<PackageDataResult> packageDataResults) {
		this.packageDataResults = packageDataResults;
	}
	 
	public Set<PackageDataResult> getPackageDataResults() { return packageDataResults; }
	
}
