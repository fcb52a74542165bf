/*
 * Spring configuration that creates the ApplicationPackagesObserver and registers it with the
 * AsyncTaskAgent, importing the manager, observer and package-service configurations alongside it.
 */
package com.torneno.designdeployments.applicationPackages;

import com.torneno.deploymentpackages.DeploymentPackagesServiceSpringConfig;
import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.DesignDeploymentsObserverSpringConfig;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DesignDeploymentsManagerSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ DesignDeploymentsManagerSpringConfig.class, DesignDeploymentsObserverSpringConfig.class, DeploymentPackagesServiceSpringConfig.class})
public class DesignDeploymentsAppPackagesSpringConfig {
	
	// Registration happens while the bean is created, so the agent knows the observer as soon as
	// it exists; the observer itself keeps no reference to the agent.
	@Bean
	public ApplicationPackagesObserver applicationPackagesObserver(AsyncTaskAgent asyncTaskAgent, PackageService packageService, DeploymentManager deploymentManager){
		ApplicationPackagesObserver applicationPackagesObserver = new ApplicationPackagesObserver(packageService, deploymentManager);
		asyncTaskAgent.registerTaskObserver(applicationPackagesObserver);
		return applicationPackagesObserver;
	}
}
