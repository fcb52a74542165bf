/*
 * Builds the Spring beans for the design-deployment event actions and links them into stage chains
 * by giving each action the bean for the stage that follows it, so Spring must create the later
 * stages first. The V1 incoming chain runs requested, reviewed, database, imported, portal and
 * finished. The V2 chain puts an inspect observer in front and a plugin stage after review. Manual
 * imports and exports have shorter chains that join the shared portal or finished beans. Entry
 * actions are registered as they are built, with the pipeline resolver by deployment type, the
 * async task agent or the message agent.
 */
package com.torneno.designdeployments.actions;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.AppianServicesSpringConfig;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.datasources.AppianDataSourcesSpringConfig;
import com.torneno.designdeployments.actions.database.DeploymentDatabaseEventActionV1;
import com.torneno.designdeployments.actions.database.DeploymentDatabaseEventActionV2;
import com.torneno.designdeployments.actions.exported.DeploymentExportedEventActionV1;
import com.torneno.designdeployments.actions.finished.DeploymentFinishedEventActionV1;
import com.torneno.designdeployments.actions.finished.DeploymentFinishedEventActionV2;
import com.torneno.designdeployments.actions.imported.DeploymentImportedEventActionV1;
import com.torneno.designdeployments.actions.imported.DeploymentImportedEventActionV2;
import com.torneno.designdeployments.actions.imported.ManualDeploymentImportedEventActionV1;
import com.torneno.designdeployments.actions.plugindeployment.DeploymentPluginEventActionV1;
import com.torneno.designdeployments.actions.portal.DeploymentPortalEventActionV2;
import com.torneno.designdeployments.actions.requested.DeploymentRequestedOnSourceEventActionV1;
import com.torneno.designdeployments.actions.requested.DeploymentRequestedOnTargetEventActionV1;
import com.torneno.designdeployments.actions.requested.DeploymentRequestedOnTargetEventActionV2;
import com.torneno.designdeployments.actions.requested.ExportDeploymentRequestedEventActionV1;
import com.torneno.designdeployments.actions.requested.ExternalDeploymentRequestedEventActionV1;
import com.torneno.designdeployments.actions.requested.InspectBeforeDeployMessageObserver;
import com.torneno.designdeployments.actions.requested.ManualDeploymentRequestedEventActionV1;
import com.torneno.designdeployments.actions.reviewed.DeploymentReviewedEventActionV1;
import com.torneno.designdeployments.actions.reviewed.DeploymentReviewedEventActionV2;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.designdeployments.core.observer.DesignDeploymentsObserverSpringConfig;
import com.torneno.designdeployments.data.DeploymentPluginPackager;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.data.DesignDeploymentsDataSpringConfig;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DeploymentPipelineResolver;
import com.torneno.designdeployments.manager.DesignDeploymentsManagerSpringConfig;
import com.torneno.designdeployments.notification.DeploymentEmailer;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.notification.DesignDeploymentsNotificationSpringConfig;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.portals.DesignDeploymentsPortalImportSpringConfig;
import com.torneno.designdeployments.portals.PortalDependencyCalculator;
import com.torneno.designdeployments.portals.PortalSynchronousPublishingHandler;
import com.torneno.expr.server.environment.ServerEvaluationEnvironmentSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.icf.NonPackageIcfImporter;
import com.torneno.object.action.ExportReaction;
import com.torneno.object.action.ImportReaction;
import com.torneno.object.action.ObjectActionSpringConfig;
import com.torneno.plugins.DeployPluginService;
import com.torneno.plugins.DeployPluginSpringConfig;
import com.torneno.portaldesigner.functions.PortalDesignerFunctionsSpringConfig;
import com.torneno.portaldesigner.functions.publish.PortalDesignerPublishSpringConfig;
import com.torneno.portaldesigner.manager.AffectedPortalsCalculationMessageSender;
import com.torneno.portaldesigner.manager.PortalPublishingManagerSpringConfig;
import com.torneno.portaldesigner.monitoring.PortalDesignerMonitoringSpringConfig;
import com.torneno.portaldesigner.searchserver.AffectedPortalsSearchService;
import com.torneno.portaldesigner.searchserver.PortalDesignerSearchServerSpringConfig;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.type.external.spring.DataStoresSpringConfig;
import com.torneno.type.external.teneoimpl.TeneoDataStoreFactory;
import com.torneno.type.model.DatatypeModelRepositoryProvider;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Handle DesignDeployment Actions
 */
@Configuration
@Import({AppianDataSourcesSpringConfig.class, //
    AppianLegacyServicesSpringConfig.class, //
    AppianServicesSpringConfig.class, //
    AppianSharedSpringConfig.class, //
    ConnectedEnvironmentsServiceSpringConfig.class, //
    DataStoresSpringConfig.class, //
    DeployPluginSpringConfig.class, //
    DesignDeploymentsDataSpringConfig.class, //
    DesignDeploymentsManagerSpringConfig.class, //
    DesignDeploymentsNotificationSpringConfig.class, //
    DesignDeploymentsObserverSpringConfig.class, //
    DesignDeploymentsPortalImportSpringConfig.class, //
    ObjectActionSpringConfig.class, //
    PortalDesignerFunctionsSpringConfig.class, //
    PortalDesignerMonitoringSpringConfig.class, //
    PortalDesignerPublishSpringConfig.class, //
    PortalDesignerSearchServerSpringConfig.class, //
    PortalPublishingManagerSpringConfig.class, //
    SecurityContextHelperSpringConfig.class, //
    ServerEvaluationEnvironmentSpringConfig.class, //
    SuiteSpringConfig.class})
public class DesignDeploymentsActionSpringConfig {

  /*
   * Requested, Reviewed, Database, Imported, Finished
   */

  @Bean
  public DeploymentRequestedOnSourceEventActionV1 deploymentRequestedOnSourceEventActionV1(DeploymentManager deploymentManager) {
    // The source-side request action takes only the manager. It is given no next stage and is not
    // registered with the resolver, an agent or an observer list in this class.
    return new DeploymentRequestedOnSourceEventActionV1(deploymentManager);
  }

  // Entry action of the V1 incoming chain. Its next stage is review V1, which leads on to database
  // V1, imported V1, the shared portal V2 stage and finished V2.
  @Bean
  public DeploymentRequestedOnTargetEventActionV1 deploymentRequestedEventActionV1(DeploymentPipelineResolver deploymentPipelineResolver,
                                                                                   DeploymentManager deploymentManager,
                                                                                   DeploymentReviewedEventActionV1 nextEvent,
                                                                                   DeploymentEmailer deploymentEmailer,
                                                                                   DesignDeploymentConfiguration designDeploymentConfiguration,
                                                                                   ApplicationService applicationService,
                                                                                   DeploymentUserRetriever deploymentUserRetriever,
                                                                                   FeatureToggleClient featureToggleClient,
                                                                                   SecurityEscalator securityEscalator) {
    // The review action is passed in as nextEvent, so Spring must finish building the whole V1
    // chain behind it before this constructor runs. If these parameters ever formed a loop, the
    // context would fail to start.
    final DeploymentRequestedOnTargetEventActionV1 deploymentRequestedOnTargetEventAction = new DeploymentRequestedOnTargetEventActionV1(
        deploymentManager, nextEvent, deploymentEmailer, designDeploymentConfiguration, applicationService, deploymentUserRetriever,
        featureToggleClient, securityEscalator);
    // Registration is a side effect of creating the bean. The resolver arrives as a parameter, so
    // it already exists at this point. This two-argument overload carries no version set, unlike
    // the manual and export registrations further down.
    deploymentPipelineResolver.registerPipeline(Deployment.Type.INCOMING, deploymentRequestedOnTargetEventAction);
    // The instance returned to Spring is the same object just handed to the resolver, so the
    // context bean and the resolver entry share state.
    return deploymentRequestedOnTargetEventAction;
  }

  // Entry action of the V2 incoming chain. Besides its resolver registration, it is the next stage
  // of the inspect-before-deploy observer built at the end of this class. From here the chain runs
  // review V2, plugin V1, database V2, imported V2, portal V2 and finished V2.
  @Bean
  public DeploymentRequestedOnTargetEventActionV2 deploymentRequestedEventActionV2(DeploymentPipelineResolver deploymentPipelineResolver,
                                                                                   DeploymentManager deploymentManager,
                                                                                   DeploymentReviewedEventActionV2 nextEvent,
                                                                                   DeploymentEmailer deploymentEmailer,
                                                                                   DesignDeploymentConfiguration designDeploymentConfiguration,
                                                                                   ApplicationService applicationService,
                                                                                   DeploymentUserRetriever deploymentUserRetriever,
                                                                                   FeatureToggleClient featureToggleClient,
                                                                                   SecurityEscalator securityEscalator) {
    // The constructor arguments match V1 in number and order. The only difference is nextEvent,
    // which is the V2 review action.
    final DeploymentRequestedOnTargetEventActionV2 deploymentRequestedOnTargetEventAction = new DeploymentRequestedOnTargetEventActionV2(
        deploymentManager, nextEvent, deploymentEmailer, designDeploymentConfiguration, applicationService, deploymentUserRetriever,
        featureToggleClient, securityEscalator);
    // This registers under the same INCOMING type and through the same overload as the V1 action.
    // Both registrations are made whenever both beans are created.
    deploymentPipelineResolver.registerPipeline(Deployment.Type.INCOMING, deploymentRequestedOnTargetEventAction);
    return deploymentRequestedOnTargetEventAction;
  }

  // After review, V1 goes straight to the database stage and has no plugin step. This is where the
  // V1 and V2 chains first differ in shape.
  @Bean
  public DeploymentReviewedEventActionV1 deploymentReviewedEventActionV1(DeploymentManager deploymentManager,
                                                                         DeploymentDatabaseEventActionV1 deploymentDatabaseEventActionV1,
                                                                         DeploymentNotifier deploymentNotifier,
                                                                         FeatureToggleClient featureToggleClient) {
    // The feature toggle client is not read here. It is handed to the action unchanged, so any
    // toggled behaviour is decided when the action runs, not when it is wired.
    return new DeploymentReviewedEventActionV1(deploymentManager, deploymentDatabaseEventActionV1, deploymentNotifier, featureToggleClient);
  }

  // Review V2 hands off to the plugin stage rather than the database stage. The plugin stage then
  // passes on to database V2.
  @Bean
  public DeploymentReviewedEventActionV2 deploymentReviewedEventActionV2(DeploymentManager deployentManager,
                                                                         DeploymentPluginEventActionV1 nextEvent,
                                                                         DeploymentNotifier deploymentNotifier,
                                                                         FeatureToggleClient featureToggleClient) {
    // deployentManager is the same DeploymentManager bean that the other methods receive; only the
    // parameter name differs.
    return new DeploymentReviewedEventActionV2(deployentManager, nextEvent, deploymentNotifier, featureToggleClient);
  }

  // Database stage of the V1 chain. Its next stage is imported V1.
  @Bean
  public DeploymentDatabaseEventActionV1 deploymentDatabaseEventActionV1(DeploymentManager deploymentManager,
                                                                         DatatypeModelRepositoryProvider datatypeModelRepositoryProvider,
                                                                         DeploymentImportedEventActionV1 deploymentImportedEventActionV1,
                                                                         DeploymentNotifier deploymentNotifier,
                                                                         DataSourceHelperService dataSourceHelper) {
    // get() is called on the provider once, when this bean is created. The resulting factory is
    // held only by this action. The V2 database bean builds a separate factory the same way.
    final TeneoDataStoreFactory teneoDataStoreFactory = new TeneoDataStoreFactory(datatypeModelRepositoryProvider.get());
    return new DeploymentDatabaseEventActionV1(deploymentManager, teneoDataStoreFactory, deploymentImportedEventActionV1, deploymentNotifier,
        dataSourceHelper);
  }

  // Database stage of the V2 chain, reached from plugin V1. Its next stage is imported V2.
  @Bean
  public DeploymentDatabaseEventActionV2 deploymentDatabaseEventActionV2(DeploymentManager deploymentManager,
                                                                         DatatypeModelRepositoryProvider datatypeModelRepositoryProvider,
                                                                         DeploymentImportedEventActionV2 deploymentImportedEventActionV2,
                                                                         DeploymentNotifier deploymentNotifier,
                                                                         DataSourceHelperService dataSourceHelper) {
    // This is a second, independent factory built from a separate get() call, not the instance
    // held by the V1 database action.
    final TeneoDataStoreFactory teneoDataStoreFactory = new TeneoDataStoreFactory(datatypeModelRepositoryProvider.get());
    return new DeploymentDatabaseEventActionV2(deploymentManager, teneoDataStoreFactory, deploymentImportedEventActionV2, deploymentNotifier,
        dataSourceHelper);
  }

  // Imported V1, imported V2 and the manual imported action take the same dependency list. All
  // three hand off to the one shared portal V2 bean, so their chains converge from that stage
  // onward.
  @Bean
  public DeploymentImportedEventActionV1 deploymentImportedEventActionV1(DeploymentManager deploymentManager,
                                                                         ImportReaction importReaction,
                                                                         DeploymentPortalEventActionV2 deploymentPortalEventActionV2,
                                                                         DeploymentNotifier deploymentNotifier,
                                                                         NonPackageIcfImporter nonPackageIcfImporter,
                                                                         PortalDependencyCalculator portalDependencyCalculator,
                                                                         FeatureToggleClient featureToggleClient) {
    // runAs is passed as a method reference, a function value, rather than as an injected bean.
    // The action receives the static SpringSecurityContextHelper.runAs itself.
    return new DeploymentImportedEventActionV1(deploymentManager, importReaction, deploymentPortalEventActionV2, deploymentNotifier,
        SpringSecurityContextHelper::runAs, nonPackageIcfImporter, portalDependencyCalculator, featureToggleClient);
  }

  // Import stage of the V2 chain. It is built exactly like imported V1, with the same portal V2
  // next stage and the same runAs function.
  @Bean
  public DeploymentImportedEventActionV2 deploymentImportedEventActionV2(DeploymentManager deploymentManager,
                                                                         ImportReaction importReaction,
                                                                         DeploymentPortalEventActionV2 deploymentPortalEventActionV2,
                                                                         DeploymentNotifier deploymentNotifier,
                                                                         NonPackageIcfImporter nonPackageIcfImporter,
                                                                         PortalDependencyCalculator portalDependencyCalculator,
                                                                         FeatureToggleClient featureToggleClient) {
    return new DeploymentImportedEventActionV2(deploymentManager, importReaction, deploymentPortalEventActionV2, deploymentNotifier,
        SpringSecurityContextHelper::runAs, nonPackageIcfImporter, portalDependencyCalculator, featureToggleClient);
  }

  // Portal stage shared by the V1, V2 and manual import chains. Its next stage is finished V2, so
  // every incoming chain in this class ends there.
  @Bean
  public DeploymentPortalEventActionV2 deploymentPortalEventActionV2(DeploymentManager deploymentManager,
                                                                     DeploymentFinishedEventActionV2 deploymentFinishedEventActionV2,
                                                                     final FeatureToggleClient featureToggleClient,
                                                                     final ConnectedEnvironmentsService connectedEnvironmentsService,
                                                                     DeploymentNotifier deploymentNotifier,
                                                                     Supplier<PortalSynchronousPublishingHandler> portalSynchronousPublishingHandlerFunction,
                                                                     AffectedPortalsSearchService affectedPortalsSearchService,
                                                                     AffectedPortalsCalculationMessageSender affectedPortalsCalculationMessageSender) {
    // The publishing handler supplier is passed through without get() being called here, so no
    // handler is obtained while the context starts. As in the import stages, runAs is supplied as
    // a function value.
    return new DeploymentPortalEventActionV2(deploymentManager,
        deploymentFinishedEventActionV2,
        featureToggleClient,
        connectedEnvironmentsService,
        deploymentNotifier,
        SpringSecurityContextHelper::runAs,
        portalSynchronousPublishingHandlerFunction,
        affectedPortalsSearchService,
        affectedPortalsCalculationMessageSender);
  }

  // Finished V1 takes no next stage. No action built in this class receives it as its successor.
  @Bean
  public DeploymentFinishedEventActionV1 deploymentFinishedEventActionV1(DeploymentManager deploymentManager,
                                                                         DeploymentNotifier deploymentNotifier) {
    return new DeploymentFinishedEventActionV1(deploymentManager, deploymentNotifier);
  }

  // Last stage of the chains in this class: both the portal stage and the exported stage are
  // constructed with this bean as their next step.
  @Bean
  public DeploymentFinishedEventActionV2 deploymentFinishedEventActionV2(DeploymentManager deploymentManager,
                                                                         DeploymentNotifier deploymentNotifier) {
    return new DeploymentFinishedEventActionV2(deploymentManager, deploymentNotifier);
  }

  /*
   * Deployment Pipeline/
   */

  @Bean
  public DeploymentPipelineResolverImpl deploymentPipelineResolver(DeploymentManager deploymentManager) {
    // The resolver is built around the manager. The manager learns of the resolver only through
    // the registration call on the next line.
    DeploymentPipelineResolverImpl deploymentPipelineResolver = new DeploymentPipelineResolverImpl(deploymentManager);
    // This makes the link two-way: the manager and the resolver each hold the other. The link
    // exists only once this bean method has run, so any code that uses the manager's resolver
    // depends on this bean being created.
    deploymentManager.registerPipelineResolver(deploymentPipelineResolver);
    // Every registerPipeline call in this class goes to the DeploymentPipelineResolver received as
    // a parameter. Spring satisfies that parameter by type from the context.
    return deploymentPipelineResolver;
  }

  // Plugin stage of the V2 chain, placed between review V2 and database V2.
  @Bean
  public DeploymentPluginEventActionV1 deploymentPluginEventActionV1(final DeploymentManager deploymentManager,
      final DeployPluginService deployPluginService, final DeploymentDatabaseEventActionV2 nextEvent,
      final ConnectedEnvironmentsService connectedEnvironmentsService, final DeploymentNotifier deploymentNotifier,
      final FeatureToggleConfiguration featureToggleConfiguration, final DeploymentPluginPackager deploymentPluginPackager,
      final ProductMetricsRecorder productMetricsRecorder) {

    // The plugin packager passed here is the same bean the exported action receives. runAs is
    // again supplied as a function value, together with the metrics recorder.
    return new DeploymentPluginEventActionV1(deploymentManager, deployPluginService,
               nextEvent, connectedEnvironmentsService, deploymentNotifier,
               deploymentPluginPackager, SpringSecurityContextHelper::runAs, productMetricsRecorder);
  }

  /*
   * Manual Deployments - Imported,Pipeline Type, Requested
   */

  @Bean
  public ManualDeploymentImportedEventActionV1 manualDeploymentImportedEventActionV1(DeploymentManager deploymentManager,
                                                                                     ImportReaction importReaction,
                                                                                     DeploymentPortalEventActionV2 deploymentPortalsEventActionV2,
                                                                                     DeploymentNotifier deploymentNotifier,
                                                                                     NonPackageIcfImporter nonPackageIcfImporter,
                                                                                     PortalDependencyCalculator portalDependencyCalculator,
                                                                                     FeatureToggleClient featureToggleClient) {
    // Import stage for manual deployments. It is built from the same dependencies as imported V1
    // and V2 and joins the shared portal V2 stage. The manual chain therefore has no review,
    // plugin or database stage.
    return new ManualDeploymentImportedEventActionV1(deploymentManager, importReaction, deploymentPortalsEventActionV2, deploymentNotifier,
        SpringSecurityContextHelper::runAs, nonPackageIcfImporter, portalDependencyCalculator, featureToggleClient);
  }

  // Entry action for manual incoming deployments. Its next stage is the manual import action, with
  // nothing in between.
  @Bean
  public ManualDeploymentRequestedEventActionV1 manualDeploymentRequestedEventActionV1(DeploymentPipelineResolver deploymentPipelineResolver,
                                                                                       DeploymentManager deploymentManager,
                                                                                       ManualDeploymentImportedEventActionV1 nextEvent) {
    final ManualDeploymentRequestedEventActionV1 manualDeploymentRequestedEventAction = new ManualDeploymentRequestedEventActionV1(
        deploymentManager, nextEvent);
    // Collects the two manual incoming types into a mutable HashSet. Listing a type twice would
    // still register it only once, because the set collapses duplicates.
    final Set<Deployment.Type> supportedDeploymentTypes = Stream.of(Deployment.Type.INCOMING_MANUAL,
        Deployment.Type.INCOMING_MANUAL_ADMIN_SETTINGS)
        .collect(Collectors.toCollection(HashSet::new));
    // Registers the action for both manual types and for pipeline versions 1 and 2.
    // getAllSupportedVersions(1, 2) yields the set {1, 2}.
    deploymentPipelineResolver.registerPipeline(supportedDeploymentTypes, manualDeploymentRequestedEventAction,
        getAllSupportedVersions(1, 2));
    // The bean returned is the registered instance, as with the other entry actions.
    return manualDeploymentRequestedEventAction;
  }

  /*
   * External Deployments - Requested
   */

  @Bean
  public ExternalDeploymentRequestedEventActionV1 externalDeploymentRequestedEventActionV1(AsyncTaskAgent asyncTaskAgent,
                                                                                           DeploymentManager deployentManager,
                                                                                           SecurityContextProvider securityContextProvider) {
    // The external request action is not registered with the pipeline resolver and takes no next
    // stage. Its only link is to the async task agent on the next line.
    final ExternalDeploymentRequestedEventActionV1 externalDeploymentRequestedEventAction = new ExternalDeploymentRequestedEventActionV1(
        deployentManager, securityContextProvider);
    // Adds the action as a task observer as soon as the bean is created. The agent arrives as a
    // parameter, so it already exists.
    asyncTaskAgent.registerTaskObserver(externalDeploymentRequestedEventAction);
    return externalDeploymentRequestedEventAction;
  }

  /*
   * Manual Exports - Requested
   */

  @Bean
  public ExportDeploymentRequestedEventActionV1 manualExportRequestedEventActionV1(final DeploymentPipelineResolver deploymentPipelineResolver,
                                                                                   final DeploymentManager deployentManager,
                                                                                   final DeploymentExportedEventActionV1 deploymentExportedEventActionV1) {
    // Entry action for exports. Its next stage is exported V1, which leads straight to finished
    // V2.
    final ExportDeploymentRequestedEventActionV1 manualExportRequestedEventAction = new ExportDeploymentRequestedEventActionV1(
        deployentManager, deploymentExportedEventActionV1);
    // The three outgoing types are an ordinary manual export, an export started from an external
    // system, and a manual admin-settings export. All three share this single action.
    final Set<Deployment.Type> supportedDeploymentTypes = Stream
        .of(Deployment.Type.OUTGOING_MANUAL, Deployment.Type.OUTGOING_FROM_EXTERNAL_SYSTEM,
            Deployment.Type.OUTGOING_MANUAL_ADMIN_SETTINGS)
        .collect(Collectors.toCollection(HashSet::new));
    // Uses the same version set, {1, 2}, as the manual import registration.
    deploymentPipelineResolver.registerPipeline(supportedDeploymentTypes, manualExportRequestedEventAction,
        getAllSupportedVersions(1, 2));
    return manualExportRequestedEventAction;
  }

  // Export stage. It combines the export reaction, the plugin packager and runAs, then hands off
  // to finished V2.
  @Bean
  public DeploymentExportedEventActionV1 deploymentExportedEventActionV1(final DeploymentManager deployentManager,
                                                                         final DeploymentFinishedEventActionV2 deploymentFinishedEventActionV2,
                                                                         final ExportReaction exportReaction,
                                                                         final DeploymentPluginPackager deploymentPluginPackager) {
    // The argument order here differs from the method parameters: exportReaction comes before the
    // finished stage in the constructor.
    return new DeploymentExportedEventActionV1(deployentManager, exportReaction, deploymentFinishedEventActionV2,
      SpringSecurityContextHelper::runAs, deploymentPluginPackager);
  }

  // Observer that sits in front of the V2 incoming chain. Its next stage is the
  // requested-on-target V2 action.
  @Bean
  public InspectBeforeDeployMessageObserver inspectBeforeDeployMessageObserver(DeploymentManager deploymentManager,
                                                                               DeploymentRequestedOnTargetEventActionV2 nextEvent,
                                                                               DeploymentMessageAgent deploymentMessageAgent,
                                                                               AsyncTaskAgent asyncTaskAgent,
                                                                               FeatureToggleClient featureToggleClient) {
    // The async task agent is passed into the constructor. Unlike the external request action,
    // this observer is not registered with the agent here.
    final InspectBeforeDeployMessageObserver inspectBeforeDeployMessageObserver = new InspectBeforeDeployMessageObserver(deploymentManager,
        nextEvent, asyncTaskAgent, featureToggleClient);
    // The observer is added to the message agent's observers when the bean is created. This is how
    // messages reach the front of the V2 chain.
    deploymentMessageAgent.addMessageObserver(inspectBeforeDeployMessageObserver);
    return inspectBeforeDeployMessageObserver;
  }

  // Returns a new HashSet holding every integer from firstVersion to lastVersion, inclusive at
  // both ends. For example, (1, 2) runs the loop for 1 and then 2, giving {1, 2}. Equal bounds
  // give a single element. A first bound above the last gives an empty set.
  public static Set<Integer> getAllSupportedVersions(int firstVersion, int lastVersion) {
    final Set<Integer> supportedPipelineVersions = new HashSet<Integer>();
    // The counter must be able to exceed lastVersion for the loop to end. If lastVersion is
    // Integer.MAX_VALUE, versionId wraps to a negative value instead, and the loop never stops.
    for (int versionId = firstVersion; versionId <= lastVersion; versionId++) {
      supportedPipelineVersions.add(versionId);
    }
    // Each call returns its own mutable set, so the manual and export registrations do not share
    // one set object.
    return supportedPipelineVersions;
  }
}
