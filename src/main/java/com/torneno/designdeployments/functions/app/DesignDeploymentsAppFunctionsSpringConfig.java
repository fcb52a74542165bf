/*
 * Spring configuration that creates each deployment expression function as its own bean and
 * gathers them into one FunctionSupplier keyed by each function's FN_ID. The imported
 * configurations supply the collaborators that the factory methods below take as parameters: the
 * deployment manager, document and folder helpers, the connected environments service, the type
 * service, the security escalator and legacy services. Spring first builds the individual function
 * beans and then injects them by type into deploymentAppFunctions, which registers them. A new
 * function must get both a bean method and an entry in that map to be reachable through this
 * supplier.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.deploymentpackages.content.DeploymentPackagesContentSpringConfig;
import com.torneno.deploymentpackages.content.DocumentCopyHelper;
import com.torneno.deploymentpackages.content.PackagesFolder;
import com.torneno.designdeployments.actions.DesignDeploymentsActionSpringConfig;
import com.torneno.designdeployments.actions.requested.DeploymentRequestedOnSourceEventActionV1;
import com.torneno.designdeployments.data.DeploymentPluginPackager;
import com.torneno.designdeployments.data.DeploymentPluginRetriever;
import com.torneno.designdeployments.data.DesignDeploymentsDataSpringConfig;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.doc.DeploymentFolderSupplier;
import com.torneno.designdeployments.doc.DesignDeploymentsDocSpringConfig;
import com.torneno.designdeployments.functions.app.plugins.CalculatePluginChangeStatusFunction;
import com.torneno.designdeployments.functions.app.plugins.EnvPermitsDeploymentPluginsFunction;
import com.torneno.designdeployments.functions.app.plugins.FilterIaTypeFunction;
import com.torneno.designdeployments.functions.app.plugins.GetRemotePluginVersionsFunction;
import com.torneno.designdeployments.functions.app.plugins.PluginKeyToReferenceObjectFunction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DesignDeploymentsManagerSpringConfig;
import com.torneno.designdeployments.messaging.AsyncInspectRequestMessageHandler;
import com.torneno.designdeployments.messaging.LegacyAsyncInspectRequestMessageHandler;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.designdeployments.messaging.transit.DesignDeploymentsTransitSpringConfig;
import com.torneno.ix.analysis.InspectMissingRefResultTransformer;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.TypeSpringConfig;
import com.google.common.collect.ImmutableMap;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The imported configurations define the beans that the method parameters below ask for. If one is
 * removed, any parameter that only it satisfied can no longer be resolved, and the context fails
 * to start.
 */
@Configuration
@Import({ DesignDeploymentsDocSpringConfig.class, DesignDeploymentsDataSpringConfig.class,
        DesignDeploymentsManagerSpringConfig.class, DesignDeploymentsTransitSpringConfig.class, TypeSpringConfig.class,
        DesignDeploymentsActionSpringConfig.class, DeploymentPackagesContentSpringConfig.class,
        ConnectedEnvironmentsServiceSpringConfig.class, SecurityContextHelperSpringConfig.class, AppianSharedSpringConfig.class, AppianLegacyServicesSpringConfig.class })
public class DesignDeploymentsAppFunctionsSpringConfig {

  // Spring resolves each parameter by its type, not by its name. That is why
  // inspectPackageFunction and getRemotePluginVersionsFunction still bind, even though their bean
  // methods are named differently. It only works while exactly one bean of each type exists.
  @Bean
  FunctionSupplier deploymentAppFunctions(final CalculatePluginChangeStatusFunction calculatePluginChangeStatusFunction,
      final CanLegallyDeployToAppianVersion canLegallyDeployToAppianVersion,
      final DeploymentObjectTypeFiltersFunction deploymentObjectTypeFiltersFunction,
      final DesignDeploymentErrorFunction designDeploymentErrorFunction,
      final DesignDeploymentReuseFunction designDeploymentReuseFunction,
      final DesignDeploymentRequestFunction designDeploymentRequestFunction,
      final DplConnEnvInspectBuiltIn inspectPackageFunction, final EnvAcceptsTrustedDeployments envAcceptsTrustedDeployments,
      final EnvPermitsDeploymentDdls envPermitsDeploymentDdls, final EnvPermitsDeploymentPluginsFunction envPermitsDeploymentPluginsFunction,
      final GetAuditInfoFromAllEnvs getAuditInfoFromAllEnvs, final GetEnvAcceptsDeploymentsMap getEnvAcceptsDeploymentsMap,
      final GetFolderForDdlStorage getFolderForDdlStorage, final GetMaxDdlUploadSizeMB getMaxDdlUploadSizeMB,
      final GetRemotePluginVersionsFunction getRemotePluginVersionsFunction, final GetAsyncInspectFeatureId getAsyncInspectFeatureId,
      final FilterIaTypeFunction filterIaTypeFunction, final PluginKeyToReferenceObjectFunction pluginKeyToReferenceObjectFunction) {

    // ImmutableMap.Builder.build throws if two functions share the same FN_ID, and put rejects
    // null keys or values. So a duplicate or missing id stops startup instead of letting one
    // function silently replace another. Insertion order has no effect on lookup by id.
    final ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
        .put(CalculatePluginChangeStatusFunction.FN_ID, calculatePluginChangeStatusFunction)
        .put(CanLegallyDeployToAppianVersion.FN_ID, canLegallyDeployToAppianVersion)
        .put(DeploymentObjectTypeFiltersFunction.FN_ID, deploymentObjectTypeFiltersFunction)
        .put(DesignDeploymentErrorFunction.FN_ID, designDeploymentErrorFunction)
        .put(DesignDeploymentRequestFunction.FN_ID, designDeploymentRequestFunction)
        .put(DplConnEnvInspectBuiltIn.FN_ID, inspectPackageFunction)
        .put(EnvAcceptsTrustedDeployments.FN_ID, envAcceptsTrustedDeployments)
        .put(EnvPermitsDeploymentDdls.FN_ID, envPermitsDeploymentDdls)
        .put(EnvPermitsDeploymentPluginsFunction.FN_ID, envPermitsDeploymentPluginsFunction)
        .put(GetAuditInfoFromAllEnvs.FN_ID, getAuditInfoFromAllEnvs)
        .put(GetEnvAcceptsDeploymentsMap.FN_ID, getEnvAcceptsDeploymentsMap)
        .put(GetFolderForDdlStorage.FN_ID, getFolderForDdlStorage)
        .put(GetMaxDdlUploadSizeMB.FN_ID, getMaxDdlUploadSizeMB)
        .put(GetRemotePluginVersionsFunction.FN_ID, getRemotePluginVersionsFunction)
        .put(DesignDeploymentReuseFunction.FN_ID, designDeploymentReuseFunction)
        .put(GetAsyncInspectFeatureId.FN_ID, getAsyncInspectFeatureId)
        .put(FilterIaTypeFunction.FN_ID, filterIaTypeFunction)
        .put(PluginKeyToReferenceObjectFunction.FN_ID, pluginKeyToReferenceObjectFunction).build();

    // The supplier is the single point through which all eighteen functions registered above are
    // handed out.
    return new FunctionSupplier(functions);
  }

  // Takes no collaborators, so it is built with a plain no-argument constructor.
  @Bean
  public CalculatePluginChangeStatusFunction calculatePluginChangeStatusFunction() {
    return new CalculatePluginChangeStatusFunction();
  }


  // This is the only function in this configuration that is built from SuiteConfiguration.
  @Bean
  public CanLegallyDeployToAppianVersion canLegallyDeployToAppianVersion(final SuiteConfiguration suiteConfiguration) {
    return new CanLegallyDeployToAppianVersion(suiteConfiguration);
  }

  // Takes no collaborators.
  @Bean
  public DeploymentObjectTypeFiltersFunction deploymentObjectTypeFiltersFunction() {
    return new DeploymentObjectTypeFiltersFunction();

  }


  // Takes no collaborators and is registered under its own FN_ID like the others.
  @Bean
  public DesignDeploymentErrorFunction designDeploymentErrorFunction() {
    return new DesignDeploymentErrorFunction();
  }

  // This helper is not registered as a function. It exists only to be injected into
  // designDeploymentRequestFunction, which receives it through the parameter named
  // dbScriptCopyHelper. It combines legacy services, the security escalator, the packages folder
  // and the document copy helper into one object.
  @Bean
  public PackageDocsCopyHelper dbScriptCopyHelper(final LegacyServiceProvider legacyServices, final SecurityEscalator securityEscalator,
      final PackagesFolder packagesFolder, final DocumentCopyHelper documentCopyHelper) {
    return new PackageDocsCopyHelper(legacyServices, securityEscalator, packagesFolder, documentCopyHelper);
  }

  // The request function takes the same DeploymentRequestedOnSourceEventActionV1 bean as
  // designDeploymentReuseFunction. Both therefore fire the same source-side event action instance.
  @Bean
  public DesignDeploymentRequestFunction designDeploymentRequestFunction(final DeploymentManager deploymentManager,
      final DeploymentRequestedOnSourceEventActionV1 deploymentRequestedOnSourceEventAction,
      final DeploymentPluginPackager deploymentPluginPackager, final DeploymentPluginRetriever deploymentPluginRetriever,
      final PackageDocsCopyHelper dbScriptCopyHelper, final DocumentCopyHelper documentCopyHelper) {
    return new DesignDeploymentRequestFunction(deploymentManager, deploymentRequestedOnSourceEventAction, deploymentPluginPackager,
        deploymentPluginRetriever, dbScriptCopyHelper);
  }

  // The two message handlers are created inline rather than declared as beans, so each instance
  // belongs to this function alone. The list parameter is filled by Spring with the beans of type
  // InspectMissingRefResultTransformer found in the context.
  @Bean
  public DplConnEnvInspectBuiltIn dplConnEnvInspectBuiltIn(final DeploymentDocumentManager deploymentDocumentManager,
      final ConnectedEnvironmentsService connectedEnvironmentsService, final LegacyServiceProvider legacyServices, final TypeService typeService,
      final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller, final List<InspectMissingRefResultTransformer> inspectMissingRefResultTransformers) {
    // The legacy handler needs only the transit marshaller. The newer handler also needs the
    // deployment document manager. Both are passed in addition to the connected environments
    // service, legacy services and type service.
    return new DplConnEnvInspectBuiltIn(connectedEnvironmentsService, legacyServices, typeService,
        new LegacyAsyncInspectRequestMessageHandler(deploymentVersionedTransitMarshaller),
        new AsyncInspectRequestMessageHandler(deploymentDocumentManager, deploymentVersionedTransitMarshaller),
        inspectMissingRefResultTransformers
    );
  }

  // Built from the deployment manager alone.
  @Bean
  public EnvAcceptsTrustedDeployments envAcceptsTrustedDeployments(final DeploymentManager deploymentManager) {
    return new EnvAcceptsTrustedDeployments(deploymentManager);
  }

  // Combines the type service and the connected environments service with the deployment manager,
  // so it can gather audit information across the connected environments.
  @Bean
  public GetAuditInfoFromAllEnvs getAuditInfoFromAllEnvs(final TypeService typeService, final ConnectedEnvironmentsService connectedEnvironmentsService,
      final DeploymentManager deploymentManager) {
    return new GetAuditInfoFromAllEnvs(typeService, connectedEnvironmentsService, deploymentManager);
  }

  // Built from the deployment manager alone, like envAcceptsTrustedDeployments and
  // envPermitsDeploymentDdls.
  @Bean
  public GetEnvAcceptsDeploymentsMap getEnvAcceptsDeploymentsMap(final DeploymentManager deploymentManager) {
    return new GetEnvAcceptsDeploymentsMap(deploymentManager);
  }

  // Built from the deployment manager alone.
  @Bean
  public EnvPermitsDeploymentDdls envPermitsDeploymentDdls(final DeploymentManager deploymentManager) {
    return new EnvPermitsDeploymentDdls(deploymentManager);
  }

  // Unlike the other permission-check functions built from DeploymentManager, this one also
  // receives the SecurityEscalator.
  @Bean
  public EnvPermitsDeploymentPluginsFunction envPermitsDeploymentPluginsFunction(final DeploymentManager deploymentManager,
      final SecurityEscalator securityEscalator) {
    return new EnvPermitsDeploymentPluginsFunction(deploymentManager, securityEscalator);
  }

  // Receives the folder supplier rather than a folder. The folder is therefore looked up through
  // the supplier instead of being fixed when the bean is created.
  @Bean
  public GetFolderForDdlStorage getFolderForDdlStorage(final DeploymentFolderSupplier deploymentFolderSupplier) {
    return new GetFolderForDdlStorage(deploymentFolderSupplier);
  }

  // Takes no collaborators.
  @Bean
  public GetMaxDdlUploadSizeMB getMaxDdlUploadSizeMB() {
    return new GetMaxDdlUploadSizeMB();
  }

  // This bean method is named getRemotePluginsFunction, not after its type. Injection into the
  // supplier still works because it is matched by type. It shares the DeploymentPluginRetriever
  // bean with designDeploymentRequestFunction.
  @Bean
  GetRemotePluginVersionsFunction getRemotePluginsFunction(final DeploymentPluginRetriever deploymentPluginRetriever) {
    return new GetRemotePluginVersionsFunction(deploymentPluginRetriever);
  }

  // Receives the same deployment manager and requested-event action beans as the request function,
  // but none of the plugin or document helpers.
  @Bean
  public DesignDeploymentReuseFunction designDeploymentReuseFunction(
      final DeploymentManager deploymentManager,
      final DeploymentRequestedOnSourceEventActionV1 deploymentRequestedOnSourceEventAction) {
    return new DesignDeploymentReuseFunction(deploymentManager, deploymentRequestedOnSourceEventAction);
  }

  // Takes no collaborators.
  @Bean
  public GetAsyncInspectFeatureId getAsyncInspectFeatureId() {
    return new GetAsyncInspectFeatureId();
  }

  // Takes no collaborators.
  @Bean
  public FilterIaTypeFunction filterIaTypeFunction() {
    return new FilterIaTypeFunction();
  }

  // Takes no collaborators. It is the last function put into the map in deploymentAppFunctions.
  @Bean
  public PluginKeyToReferenceObjectFunction pluginKeyToReferenceObjectFunction() {
    return new PluginKeyToReferenceObjectFunction();
  }

}
