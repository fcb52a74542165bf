/*
 * Creates the three test script functions as Spring beans and registers them in one
 * FunctionSupplier, keyed by each function's FN_ID. Each function bean gets its service from the
 * Spring context as a method parameter. deploymentTestFunctions then takes those beans to build
 * the registry.
 */
package com.torneno.designdeployments.functions.test;

import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.service.DesignDeploymentsServiceSpringConfig;
import com.torneno.process.ProcessSpringConfig;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeSpringConfig;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    DesignDeploymentsServiceSpringConfig.class,
    ProcessSpringConfig.class,
    TypeSpringConfig.class
})
public class DesignDeploymentsTestFunctionsSpringConfig {

  @Bean
  FunctionSupplier deploymentTestFunctions(CreateDeployment createDeployment,
      ClearAllDeployments clearAllDeployments,
      CreateProcessModelDraft createProcessModelDraft) {
    // ImmutableMap's builder throws IllegalArgumentException on duplicate keys, so each function's
    // FN_ID must stay distinct; here all three share the SYS domain but have different names.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(CreateDeployment.FN_ID, createDeployment)
        .put(ClearAllDeployments.FN_ID, clearAllDeployments)
        .put(CreateProcessModelDraft.FN_ID, createProcessModelDraft)
        .build();
    return new FunctionSupplier(functions);
  }

  @Bean
  public ClearAllDeployments clearAllDeployments(DeploymentService deploymentService) {
    return new ClearAllDeployments(deploymentService);
  }

  @Bean
  public CreateDeployment createDeployment(
      DeploymentService deploymentService,
      TypeService typeService) {
    return new CreateDeployment(deploymentService, typeService);
  }

  @Bean
  public CreateProcessModelDraft createProcessModelDraft(ProcessDesignService processDesignService) {
    return new CreateProcessModelDraft(processDesignService);
  }

}
