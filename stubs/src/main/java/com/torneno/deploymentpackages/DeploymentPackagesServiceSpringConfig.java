// Host stand-in: the platform's Spring configuration of the deployment package service.
package com.torneno.deploymentpackages;

import com.torneno.deploymentpackages.persistence.service.PackageService;
import com.torneno.host.Settings;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DeploymentPackagesServiceSpringConfig {
  @Bean
  public PackageService packageService() {
    return new PackageService(Settings.get());
  }
}
