/*
 * Spring configuration that imports the configurations providing the process design service, the
 * application service and the deployment manager, and exposes ExecutePostDeployProcess as a bean
 * built from them.
 */
package com.torneno.designdeployments.postdeployprocess;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DesignDeploymentsManagerSpringConfig;
import com.torneno.process.ProcessSpringConfig;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.process.ProcessDesignService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        AppianLegacyServicesSpringConfig.class,
        DesignDeploymentsManagerSpringConfig.class,
        ProcessSpringConfig.class,
})
public class DesignDeploymentsPostDeployProcessSpringConfig {

  // Constructing this bean also registers it as an observer on the deployment manager's message
  // agent, so defining the bean is what subscribes it to deployment status messages.
  @Bean
  public ExecutePostDeployProcess executePostDeployProcess(
      ProcessDesignService processDesignService,
      ApplicationService applicationService,
      DeploymentManager deploymentManager) {
    return new ExecutePostDeployProcess(
        processDesignService,
        applicationService,
        deploymentManager
    );
  }
}
