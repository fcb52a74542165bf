/*
 * Builds the deployment utility expression functions as Spring beans and bundles them into one
 * FunctionSupplier, where each function is looked up by its FN_ID. The two imported configurations
 * provide the LegacyServiceProvider and SecurityEscalator beans. Of the functions here, only the
 * zip-existence check needs those two services; the others are built with no-argument
 * constructors. Exposing a new function takes two steps: add a bean method for it, then add its
 * entry to the supplier map.
 */
package com.torneno.designdeployments.functions.util;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityEscalator;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({AppianLegacyServicesSpringConfig.class, SecurityContextHelperSpringConfig.class})
public class DesignDeploymentsUtilFunctionsSpringConfig {

  // Spring injects each function bean by type and then builds the supplier from them. A function
  // that has a bean method but no map entry is created but is not reachable through this supplier.
  @Bean
  FunctionSupplier deploymentUtilFunctions(DoDeploymentZipsExistFunction doDeploymentZipExistFunction,
      IsIncomingDeploymentFunction isIncomingDeploymentFunction,
      IsManualDeploymentFunction isManualDeploymentFunction,
      IsExternalDeploymentFunction isExternalDeploymentFunction,
      IsTerminalFunction isTerminalFunction,
      IsManualAdminDeploymentWithoutPackageFunction isManualAdminDeploymentWithoutPackageFunction,
      GetAdminSettingsDocIdFromDeploymentFunction getAdminSettingsDocIdFromDeploymentFunction) {
    // Guava's ImmutableMap builder throws IllegalArgumentException on duplicate keys. If two
    // functions share the same FN_ID, context startup fails instead of one function silently
    // replacing the other.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(DoDeploymentZipsExistFunction.FN_ID, doDeploymentZipExistFunction)
        .put(IsIncomingDeploymentFunction.FN_ID, isIncomingDeploymentFunction)
        .put(IsManualDeploymentFunction.FN_ID, isManualDeploymentFunction)
        .put(IsExternalDeploymentFunction.FN_ID, isExternalDeploymentFunction)
        .put(IsTerminalFunction.FN_ID, isTerminalFunction)
        .put(IsManualAdminDeploymentWithoutPackageFunction.FN_ID, isManualAdminDeploymentWithoutPackageFunction)
        .put(GetAdminSettingsDocIdFromDeploymentFunction.FN_ID, getAdminSettingsDocIdFromDeploymentFunction)
        .build();
    return new FunctionSupplier(functions);
  }

  @Bean
  public IsManualDeploymentFunction isManualDeploymentFunction() {
    return new IsManualDeploymentFunction();
  }

  @Bean
  public IsExternalDeploymentFunction isExternalDeploymentFunction() {
    return new IsExternalDeploymentFunction();
  }

  @Bean
  public IsIncomingDeploymentFunction isIncomingDeploymentFunction() {
    return new IsIncomingDeploymentFunction();
  }

  // Both arguments come from the imported configurations. Without those imports this bean, and so
  // the supplier, cannot be created.
  @Bean
  public DoDeploymentZipsExistFunction doDeploymentZipExistFunction(LegacyServiceProvider legacyServiceProvider, SecurityEscalator securityEscalator) {
    return new DoDeploymentZipsExistFunction(legacyServiceProvider, securityEscalator);
  }

  @Bean
  public IsTerminalFunction isTerminalFunction() {
    return new IsTerminalFunction();
  }

  @Bean
  public IsManualAdminDeploymentWithoutPackageFunction isManualAdminDeploymentWithoutPackageFunction() {
    return new IsManualAdminDeploymentWithoutPackageFunction();
}

@Bean
public GetAdminSettingsDocIdFromDeploymentFunction getAdminSettingsDocIdFromDeploymentFunction() {
    return new GetAdminSettingsDocIdFromDeploymentFunction();
}
}
