/*
 * Spring configuration that wires the asynchronous import, export and inspect reactions, two query
 * functions, the inspect cache and the external observers. Beans that must receive deployment
 * tasks register themselves on the shared AsyncTaskAgent inside their bean methods, so
 * registration happens as soon as Spring creates them. Bean method parameters set the creation
 * order: each external observer takes its reaction as a parameter, so that reaction is built and
 * registered first.
 */
package com.torneno.designdeployments.ix;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.designdeployments.actions.DeploymentPipelineResolverImpl;
import com.torneno.designdeployments.actions.DesignDeploymentsActionSpringConfig;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.DesignDeploymentsObserverSpringConfig;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.doc.DesignDeploymentsDocSpringConfig;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DesignDeploymentsManagerSpringConfig;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.ImportUtils;
import com.torneno.ix.analysis.InspectMissingRefResultTransformer;
import com.torneno.object.action.ExportDeploymentHelper;
import com.torneno.object.action.ExportReaction;
import com.torneno.object.action.ImportReaction;
import com.torneno.object.action.InspectReaction;
import com.torneno.object.action.ObjectActionSpringConfig;
import com.torneno.security.SecuritySpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.CustomBrandingSpringConfig;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeSpringConfig;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
  // These imported configurations supply the beans that the methods below take as parameters.
  AppianLegacyServicesSpringConfig.class,
  AppianSharedSpringConfig.class,
  ConnectedEnvironmentsServiceSpringConfig.class,
  CustomBrandingSpringConfig.class,
  DesignDeploymentsActionSpringConfig.class,
  DesignDeploymentsDocSpringConfig.class,
  DesignDeploymentsManagerSpringConfig.class,
  DesignDeploymentsObserverSpringConfig.class,
  ObjectActionSpringConfig.class,
  SecuritySpringConfig.class,
  TypeSpringConfig.class
})
public class AsyncIxSpringConfig {

  // Exposes both query functions to the expression layer under their FN_ID keys; ImmutableMap's
  // builder throws if the two ids are equal.
  @Bean
  FunctionSupplier deploymentIxFunctions(QueryRemoteInspectResultsFunction queryRemoteInspectResultsFunction,
                                         QueryManualInspectResultsFunction queryManualInspectResultsFunction) {
    ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
      .put(QueryRemoteInspectResultsFunction.FN_ID, queryRemoteInspectResultsFunction)
      .put(QueryManualInspectResultsFunction.FN_ID, queryManualInspectResultsFunction)
      .build();
    return new FunctionSupplier(functions);
  }

  @Bean
  QueryRemoteInspectResultsFunction queryRemoteInspectResultsFunction(
    TypeService typeService,
    DeploymentDocumentManager deploymentDocumentManager,
    ConnectedEnvironmentsService connectedEnvironmentsService,
    List<InspectMissingRefResultTransformer> inspectMissingRefResultTransformers
    ){
    return new QueryRemoteInspectResultsFunction(
      typeService,
      deploymentDocumentManager,
      connectedEnvironmentsService,
      inspectMissingRefResultTransformers
    );
  }

  @Bean
  QueryManualInspectResultsFunction queryManualInspectResultsFunction(
    TypeService typeService,
    InspectCacheManager inspectCacheManager,
    DeploymentManager deploymentManager) {
    // Reads manual inspection results through the cache manager, which is filled by task
    // notifications.
    return new QueryManualInspectResultsFunction(typeService, inspectCacheManager, deploymentManager);
  }

  @Bean
  public AsyncImportReaction asyncImportReaction(
    ServiceContextProvider serviceContextProvider,
    SecurityContextProvider securityContextProvider,
    ImportReaction legacyImportReaction,
    DeploymentPipelineResolverImpl deploymentPipelineResolver,
    DeploymentManager deploymentManager
  ) {
    // ImportUtils is created here for this reaction, not taken from the context.
    return new AsyncImportReaction(
      serviceContextProvider,
      securityContextProvider,
      legacyImportReaction,
      deploymentPipelineResolver,
      deploymentManager,
      new ImportUtils()
    );
  }

  @Bean
  public FeatureToggleDefinition asyncExportFeatureToggle(){
    // Registers the async export toggle under this key, enabled unless configured otherwise.
    return new FeatureToggleDefinition("ae.streamlined-devops.asyncExport", /*default*/true);
  }

  @Bean
  public AsyncExportReaction asyncExportReaction(
    ExportDeploymentHelper exportDeploymentHelper,
    ExportReaction legacyExportReaction,
    DeploymentPipelineResolverImpl deploymentPipelineResolver
  ) {
    return new AsyncExportReaction(
      exportDeploymentHelper,
      legacyExportReaction,
      deploymentPipelineResolver
    );
  }

  @Bean
  public InspectCacheManager inspectCacheManager(AsyncTaskAgent asyncTaskAgent) {
    // The cache manager is registered as a task observer when it is created, so it can receive
    // inspection task notifications.
    InspectCacheManager inspectCacheManager = new InspectCacheManager();
    asyncTaskAgent.registerTaskObserver(inspectCacheManager);
    return inspectCacheManager;
  }

  @Bean
  public AsyncInspectReaction asyncInspectReaction(
    ServiceContextProvider serviceContextProvider,
    InspectReaction legacyInspectReaction,
    AsyncTaskAgent asyncTaskAgent,
    ImportFacade importFacade,
    TypeService typeService
  ) {
    // The injected InspectReaction becomes the synchronous reaction that the async one wraps; the
    // constructor also builds its thread pool.
    AsyncInspectReaction asyncInspectReaction = new AsyncInspectReaction(
      serviceContextProvider,
      legacyInspectReaction,
      asyncTaskAgent,
      importFacade,
      typeService
    );
    // Registration lets processDeploymentTask receive SYNC_INSPECT tasks from the agent.
    asyncTaskAgent.registerTaskObserver(asyncInspectReaction);
    return asyncInspectReaction;
  }

  @Bean
  public ExternalInspectObserver externalInspectObserver(
    AsyncInspectReaction asyncInspectReaction,
    AsyncTaskAgent asyncTaskAgent,
    DeploymentManager deploymentManager
  ) {
    // Needs the inspect reaction bean, so that reaction is created and registered before this
    // observer.
    ExternalInspectObserver externalInspectObserver = new ExternalInspectObserver(asyncInspectReaction, asyncTaskAgent, deploymentManager);
    asyncTaskAgent.registerTaskObserver(externalInspectObserver);
    return externalInspectObserver;
  }

  @Bean
  public ExternalExportObserver externalExportObserver(
    AsyncExportReaction asyncExportReaction,
    AsyncTaskAgent asyncTaskAgent,
    DeploymentManager deploymentManager
  ) {
    // Unlike the inspect observer, this one gets no AsyncTaskAgent; the agent is used here only to
    // register it.
    ExternalExportObserver externalExportObserver = new ExternalExportObserver(asyncExportReaction, deploymentManager);
    asyncTaskAgent.registerTaskObserver(externalExportObserver);
    return externalExportObserver;
  }

}
