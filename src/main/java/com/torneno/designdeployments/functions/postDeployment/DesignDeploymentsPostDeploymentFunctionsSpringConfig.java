/*
 * Spring configuration that builds the post-deployment expression functions and reaction from
 * application and process services. The imported configurations contribute to the context from
 * which Spring resolves each bean's parameters. The two function beans are collected into one
 * FunctionSupplier keyed by their FN_ID values. The reaction is a separate bean outside that map.
 */
package com.torneno.designdeployments.functions.postDeployment;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.process.ProcessSpringConfig;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({AppianLegacyServicesSpringConfig.class, ProcessSpringConfig.class})
public class DesignDeploymentsPostDeploymentFunctionsSpringConfig {

  @Bean
  FunctionSupplier postDeploymentFunctions(
      GetPostDeploymentProcessFunction getPostDeploymentProcessFunction,
      GetPostDeploymentProcessParamOptions getPostDeploymentProcessParamOptions
  ) {
    // Guava's builder rejects duplicate keys at build time, so the two FN_ID values must stay
    // distinct or context startup fails.
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(GetPostDeploymentProcessFunction.FN_ID, getPostDeploymentProcessFunction)
        .put(GetPostDeploymentProcessParamOptions.FN_ID, getPostDeploymentProcessParamOptions)
        .build();
    return new FunctionSupplier(functions);
  }

  @Bean
  GetPostDeploymentProcessFunction getPostDeploymentProcessFunction(
      ApplicationService applicationService,
      ProcessDesignService processDesignService
  ) {
    return new GetPostDeploymentProcessFunction(applicationService, processDesignService);
  }

  // The reaction is not added to the FunctionSupplier; it identifies itself through its own getKey
  // value instead.
  @Bean
  UpsertPostDeploymentProcessReaction upsertPostDeploymentProcessReaction(
      ExtendedApplicationService extendedApplicationService,
      ProcessDesignService processDesignService
  ) {
    return new UpsertPostDeploymentProcessReaction(extendedApplicationService, processDesignService);
  }

  @Bean
  GetPostDeploymentProcessParamOptions getPostDeploymentProcessParamOptions(
      ProcessDesignService processDesignService) {
    return new GetPostDeploymentProcessParamOptions(processDesignService);
  }

}
