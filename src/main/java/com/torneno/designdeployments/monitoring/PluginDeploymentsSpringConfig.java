/*
 * Spring configuration that creates the plugin deployment metrics logger and a scheduler built
 * around it. The logger's collaborators and the monitoring settings come from the imported
 * configurations and are injected by type into the bean methods. The scheduler bean receives the
 * logger bean defined here, so both share one logger instance.
 */
package com.torneno.designdeployments.monitoring;

import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.monitoring.MonitoringConfiguration;
import com.torneno.common.monitoring.MonitoringSharedSpringConfig;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.plugins.DeployPluginSpringConfig;
import com.torneno.plugins.DeployablePluginInfoProvider;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    // These imports must stay, because they supply the injected dependencies. Removing one whose
    // beans are used here makes the context fail at startup with an unresolved dependency.
    AppianSharedSpringConfig.class,
    DeployPluginSpringConfig.class,
    EngFeatureTogglesSpringConfig.class,
    MonitoringSharedSpringConfig.class,
    SuiteSpringConfig.class
})
public class PluginDeploymentsSpringConfig {
  // Spring resolves each parameter by type from the context. The bean is registered under the
  // method name deploymentMetricsLogger.
  @Bean
  public PluginDeploymentMetricsLogger deploymentMetricsLogger(DeployablePluginInfoProvider deployablePluginInfoProvider,
                                                         DesignDeploymentConfiguration designDeploymentConfiguration,
                                                         PluginConfigurationService pluginConfigurationService,
                                                         SuiteConfiguration suiteConfiguration,
                                                         FeatureToggleClient featureToggleClient){
    return new PluginDeploymentMetricsLogger(deployablePluginInfoProvider, designDeploymentConfiguration, pluginConfigurationService, suiteConfiguration, featureToggleClient);
  }

  // Declaring the logger as a parameter makes Spring inject the bean from deploymentMetricsLogger,
  // not a fresh instance. MonitoringConfiguration is also resolved from the imported
  // configurations.
  @Bean
  public PluginDeploymentMetricsLogScheduler deploymentMetricsLogScheduler(MonitoringConfiguration monitoringConfiguration, PluginDeploymentMetricsLogger deploymentMetricsLogger) {
    return new PluginDeploymentMetricsLogScheduler(monitoringConfiguration, deploymentMetricsLogger);
  }
  }
