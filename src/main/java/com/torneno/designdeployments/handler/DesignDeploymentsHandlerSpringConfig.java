/*
 * Builds the Spring wiring for the handlers that answer connected-environment requests about
 * deployments, inspections, user lookups, plugin versions, audit info and portal monitoring. The
 * imported configurations supply the managers, services, marshaller, escalator and toggle clients.
 * Each bean method receives these by type as parameters and passes them into one handler
 * constructor. Most message handlers are built inline around the shared
 * DeploymentVersionedTransitMarshaller, so they belong to one handler each rather than being beans
 * of their own. Only the two asynchronous inspect handlers depend on a bean defined here: the
 * inspect handler.
 */
package com.torneno.designdeployments.handler;

import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.ExtendedUserService;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.core.expr.portable.environment.FeatureTogglesProvider;
import com.torneno.designdeployments.actions.DeploymentPipelineResolverImpl;
import com.torneno.designdeployments.actions.DesignDeploymentsActionSpringConfig;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.DesignDeploymentsObserverSpringConfig;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.DesignDeploymentsManagerSpringConfig;
import com.torneno.designdeployments.messaging.AsyncInspectRequestMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUserUuidToDisplayNameMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUuidToStatusMessageHandler;
import com.torneno.designdeployments.messaging.GetAuditInfoByAuditUuidMessageHandler;
import com.torneno.designdeployments.messaging.LegacyAsyncInspectRequestMessageHandler;
import com.torneno.designdeployments.messaging.PluginVersionMessageHandler;
import com.torneno.designdeployments.messaging.PortalErrorLogsDownloadMessageHandler;
import com.torneno.designdeployments.messaging.PortalErrorLogsMonitoringMessageHandler;
import com.torneno.designdeployments.messaging.PortalMetricsMonitoringMessageHandler;
import com.torneno.designdeployments.messaging.PushAsyncInspectResultsMessageHandler;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.designdeployments.messaging.transit.DesignDeploymentsTransitSpringConfig;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.notification.DesignDeploymentsNotificationSpringConfig;
import com.torneno.designdeployments.service.DeploymentHistoryService;
import com.torneno.designdeployments.service.DesignDeploymentsServiceSpringConfig;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.ImportFacade;
import com.torneno.object.action.InspectReaction;
import com.torneno.object.action.ObjectActionSpringConfig;
import com.torneno.object.remote.RdoApiClientSupplier;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.plugins.DeployPluginSpringConfig;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.portal.alerting.EmailErrorAlertErrorCodeFilter;
import com.torneno.portal.logs.PortalLogAccessHelper;
import com.torneno.portal.persistence.PortalService;
import com.torneno.publicportal.helpers.PortalManagerHelpersSpringConfig;
import com.torneno.publicportal.helpers.PortalsMonitoringViewHelper;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.tomcat.logs.SharedLogsResourceService;
import com.torneno.type.TypeSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

/**
 * The parameters of the bean methods below are resolved from beans that these imported
 * configurations register. Removing one can leave a bean method with an argument the context
 * cannot satisfy, so startup fails.
 */
@Configuration
@Import({AgSpringConfig.class, AppianLegacyServicesSpringConfig.class, ConnectedEnvironmentsServiceSpringConfig.class, DeployPluginSpringConfig.class, DesignDeploymentsActionSpringConfig.class,
        DesignDeploymentsManagerSpringConfig.class, DesignDeploymentsNotificationSpringConfig.class, DesignDeploymentsObserverSpringConfig.class,
        DesignDeploymentsServiceSpringConfig.class, DesignDeploymentsTransitSpringConfig.class, EngFeatureTogglesSpringConfig.class, ObjectActionSpringConfig.class,
        SecurityContextHelperSpringConfig.class, TypeSpringConfig.class, PortalManagerHelpersSpringConfig.class})
public class DesignDeploymentsHandlerSpringConfig {
    // The resolver parameter is declared as the concrete DeploymentPipelineResolverImpl class, so
    // a bean of exactly that class or a subclass must exist in the context, not merely some
    // implementation of a resolver interface.
    @Bean
    public DeploymentRequestConnEnvHandler deploymentRequestConnEnvHandler(final DeploymentManager deploymentManager, final DeploymentPipelineResolverImpl deploymentPipelineResolver) {
        return new DeploymentRequestConnEnvHandler(deploymentManager, deploymentPipelineResolver);
    }

    // The status handler and the update handler below both receive the same DeploymentNotifier
    // bean, so notifications from either handler go through one notifier instance.
    @Bean
    public DeploymentStatusConnEnvHandler deploymentStatusConnEnvHandler(final DeploymentNotifier deploymentNotifier) {
        return new DeploymentStatusConnEnvHandler(deploymentNotifier);
    }

    @Bean
    public DeploymentUpdateConnEnvHandler deploymentUpdateConnEnvHandler(final DeploymentNotifier deploymentNotifier) {
        return new DeploymentUpdateConnEnvHandler(deploymentNotifier);
    }

    // Spring names a bean after its factory method. This DplConnEnvLegacyAsyncInspectHandler is
    // therefore registered as dplConnEnvAsyncInspectHandler, and lookups by name or qualifiers
    // must use that method name rather than the class name.
    @Bean
    public DplConnEnvLegacyAsyncInspectHandler dplConnEnvAsyncInspectHandler(final DplConnEnvInspectHandler dplConnEnvInspectHandler,
                                                                             final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller,
                                                                             final ConnectedEnvironmentsService connectedEnvironmentsService,
                                                                             final ImportFacade importFacade) {
        // Wraps the primary inspect handler bean together with a legacy request message handler
        // and a push-results message handler created for this bean alone. Both message handlers
        // share the one marshaller, but neither instance is shared with any other bean.
        return new DplConnEnvLegacyAsyncInspectHandler(dplConnEnvInspectHandler,
                new LegacyAsyncInspectRequestMessageHandler(deploymentVersionedTransitMarshaller),
                new PushAsyncInspectResultsMessageHandler(deploymentVersionedTransitMarshaller),
                connectedEnvironmentsService, importFacade);
    }

    // Has the same shape as the legacy bean above and is registered as
    // dplConnEnvMultipartAsyncInspectHandler. It differs only in the extra
    // DeploymentDocumentManager parameter and the request message handler that parameter feeds.
    @Bean
    public DplConnEnvAsyncInspectHandler dplConnEnvMultipartAsyncInspectHandler(final DplConnEnvInspectHandler dplConnEnvInspectHandler,
                                                                                final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller,
                                                                                final ConnectedEnvironmentsService connectedEnvironmentsService,
                                                                                final ImportFacade importFacade,
                                                                                final DeploymentDocumentManager deploymentDocumentManager) {
        // AsyncInspectRequestMessageHandler is the only message handler in this configuration that
        // takes the document manager as well as the marshaller. The legacy variant's request
        // handler takes the marshaller alone.
        return new DplConnEnvAsyncInspectHandler(dplConnEnvInspectHandler,
                new AsyncInspectRequestMessageHandler(deploymentDocumentManager, deploymentVersionedTransitMarshaller),
                new PushAsyncInspectResultsMessageHandler(deploymentVersionedTransitMarshaller),
                connectedEnvironmentsService, importFacade);
    }

    // @Primary makes this the bean Spring injects when more than one bean could satisfy a
    // DplConnEnvInspectHandler parameter, as in the two asynchronous handlers above. Without it,
    // those injections become ambiguous if another bean of a matching type exists.
    @Bean
    @Primary
    public DplConnEnvInspectHandler dplConnEnvInspectHandler(final LegacyServiceProvider legacyServiceProvider,
                                                             final InspectReaction inspectReaction,
                                                             final TypeService typeService,
                                                             final DeploymentVersionedTransitMarshaller deploymentVersionedTransitHandlerMap,
                                                             final ImportFacade importFacade) {
        return new DplConnEnvInspectHandler(legacyServiceProvider, inspectReaction, typeService, deploymentVersionedTransitHandlerMap, importFacade);
    }

    // Takes exactly the same five collaborators as the primary inspect handler. Both inspect
    // handlers therefore share the same legacy service provider, inspect reaction, type service,
    // marshaller and import facade beans, and only the constructed class differs.
    @Bean
    public DplConnEnvInspectLegacyHandler dplConnEnvInspectLegacyHandler(final LegacyServiceProvider legacyServiceProvider,
                                                                         final InspectReaction inspectReaction,
                                                                         final TypeService typeService,
                                                                         final DeploymentVersionedTransitMarshaller deploymentVersionedTransitHandlerMap,
                                                                         final ImportFacade importFacade) {
        return new DplConnEnvInspectLegacyHandler(legacyServiceProvider, inspectReaction, typeService, deploymentVersionedTransitHandlerMap, importFacade);
    }

    // Registered under the name areDeploymentsAcceptedConnEnvHandler although the class is
    // AreDeploymentsTrustedConnEnvHandler. It needs only the deployment manager.
    @Bean
    public AreDeploymentsTrustedConnEnvHandler areDeploymentsAcceptedConnEnvHandler(final DeploymentManager deploymentManager) {
        return new AreDeploymentsTrustedConnEnvHandler(deploymentManager);
    }

    // Unlike the batch and email variants below, this single-lookup handler gets no
    // SecurityEscalator, only the manager and the extended user service.
    @Bean
    public UuidToUsernameConnEnvHandler uuidToUsernameConnEnvHandler(final DeploymentManager deploymentManager,
                                                                      final ExtendedUserService extendedUserService) {
        return new UuidToUsernameConnEnvHandler(deploymentManager,
                extendedUserService);
    }

    // Receives the same manager and user service as the single lookup above, plus the
    // SecurityEscalator.
    @Bean
    public UuidToUsernameBatchConnEnvHandler uuidToUsernameBatchConnEnvHandler(final DeploymentManager deploymentManager,
                                                                             final ExtendedUserService extendedUserService,
                                                                             final SecurityEscalator securityEscalator) {
        return new UuidToUsernameBatchConnEnvHandler(deploymentManager,
                extendedUserService,
                securityEscalator);
    }

    // Built from the same three arguments, in the same order, as the batch username handler above.
    @Bean
    public UuidToUserEmailConnEnvHandler uuidToUserEmailConnEnvHandler(final DeploymentManager deploymentManager,
                                                                    final ExtendedUserService extendedUserService,
                                                                    final SecurityEscalator securityEscalator) {
        return new UuidToUserEmailConnEnvHandler(deploymentManager,
                extendedUserService,
                securityEscalator);
    }

    // Combines the deployment manager with the remote registry and the RdoApiClientSupplier. The
    // bean name keeps a dpl prefix that the class name does not have.
    @Bean
    public ConnEnvRemoteDesignObjectComparison dplConnEnvRemoteDesignObjectComparison(final DeploymentManager deploymentManager,
                                                                                      final RemoteRegistry remoteRegistry,
                                                                                      final RdoApiClientSupplier apiClientSupplier) {
        return new ConnEnvRemoteDesignObjectComparison(deploymentManager, remoteRegistry, apiClientSupplier);
    }

    // The display-name message handler wraps the shared marshaller. Because the bean is a
    // singleton by default, that message handler is created once, when Spring first builds this
    // bean.
    @Bean
    public DeploymentUserUuidToDisplayNameConnEnvHandler deploymentUserUuidToDisplayNameHandler(final DeploymentVersionedTransitMarshaller transitMarshaller,
                                                                                                final ExtendedUserService extendedUserService) {
        return new DeploymentUserUuidToDisplayNameConnEnvHandler(new DeploymentUserUuidToDisplayNameMessageHandler(transitMarshaller),
                extendedUserService);
    }

    // Status lookups are given DeploymentHistoryService instead of the DeploymentManager that most
    // other handlers here receive. This handler also gets the SecurityEscalator.
    @Bean
    public DeploymentUuidToStatusConnEnvHandler deploymentUuidToStatusConnEnvHandler(final DeploymentVersionedTransitMarshaller transitMarshaller,
                                                                                     final DeploymentHistoryService deploymentHistoryService,
                                                                                     final SecurityEscalator securityEscalator) {
        return new DeploymentUuidToStatusConnEnvHandler(new DeploymentUuidToStatusMessageHandler(transitMarshaller),
                deploymentHistoryService, securityEscalator);
    }

    // The DDL permission handler takes only the manager, while the plugin permission handler below
    // also receives the SecurityEscalator.
    @Bean
    public AreDeploymentDdlsPermittedConnEnvHandler areDeploymentDdlsPermittedConnEnvHandler(final DeploymentManager deploymentManager) {
        return new AreDeploymentDdlsPermittedConnEnvHandler(deploymentManager);
    }

    @Bean
    public AreDeploymentPluginsPermittedConnEnvHandler areDeploymentPluginsPermittedConnEnvHandler(final DeploymentManager deploymentManager, final SecurityEscalator securityEscalator) {
        return new AreDeploymentPluginsPermittedConnEnvHandler(deploymentManager, securityEscalator);
    }

    // Registered as pluginInfoConnEnvHandler. It combines the plugin configuration service, its
    // own PluginVersionMessageHandler over the shared marshaller, and the SecurityEscalator.
    @Bean
    public PluginVersionConnEnvHandler pluginInfoConnEnvHandler(final PluginConfigurationService pluginConfigurationService,
                                                                final DeploymentVersionedTransitMarshaller transitMarshaller,
                                                                final SecurityEscalator securityEscalator) {
        return new PluginVersionConnEnvHandler(pluginConfigurationService, new PluginVersionMessageHandler(transitMarshaller), securityEscalator);
    }

    // This handler reads toggles through FeatureTogglesProvider, while the portal handlers below
    // use FeatureToggleClient. The two are separate types, and each is resolved as its own bean.
    @Bean
    public GetAuditInfoByAuditUuidConnEnvHandler getAuditInfoByAuditUuidConnEnvHandler(final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller,
                                                                                       final DeploymentManager deploymentManager,
                                                                                       final FeatureTogglesProvider featureTogglesProvider) {
        return new GetAuditInfoByAuditUuidConnEnvHandler(new GetAuditInfoByAuditUuidMessageHandler(deploymentVersionedTransitMarshaller), deploymentManager, featureTogglesProvider);
    }

    // Gets a third, independent PushAsyncInspectResultsMessageHandler, paired with the
    // AsyncTaskAgent from the observer package, so push-result handling here shares no message
    // handler instance with the inspect handlers.
    @Bean
    public DplPushAsyncInspectResultsConnEnvHandler dplConnEnvPushAsyncInspectResultsHandler(final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller,
                                                                                             final AsyncTaskAgent asyncTaskAgent) {
        return new DplPushAsyncInspectResultsConnEnvHandler(new PushAsyncInspectResultsMessageHandler(deploymentVersionedTransitMarshaller), asyncTaskAgent);
    }

    // PortalMetricsMonitoringMessageHandler is built with no arguments, so unlike the deployment
    // message handlers it does not receive the transit marshaller.
    @Bean
    public PortalsMetricsConnectedEnvironmentsHandler portalsConnectedEnvironmentsHandler(
            final PortalsMonitoringViewHelper portalsMonitoringViewHelper,
            final FeatureToggleClient featureToggleClient) {
        return new PortalsMetricsConnectedEnvironmentsHandler(
                new PortalMetricsMonitoringMessageHandler(),
                portalsMonitoringViewHelper,
                featureToggleClient);
    }

    // The error-log and download handlers take the same three beans. Each builds its own
    // PortalLogAccessHelper over the shared logs resource service, with a fresh
    // EmailErrorAlertErrorCodeFilter.
    @Bean
    public PortalsErrorLogsConnectedEnvironmentsHandler portalsErrorLogsConnectedEnvironmentsHandler(
            final FeatureToggleClient featureToggleClient,
            final SharedLogsResourceService sharedLogsResourceService,
            final PortalService portalService) {
        // Arguments go in this order: toggle client, message handler, log helper, portal service.
        // This differs from the metrics handler, which receives its toggle client last.
        return new PortalsErrorLogsConnectedEnvironmentsHandler(
                featureToggleClient,
                new PortalErrorLogsMonitoringMessageHandler(),
                new PortalLogAccessHelper(sharedLogsResourceService, new EmailErrorAlertErrorCodeFilter()),
                portalService);
    }

    @Bean
    public PortalsErrorLogsDownloadConnectedEnvironmentsHandler portalsErrorLogsDownloadConnectedEnvironmentsHandler(
            final FeatureToggleClient featureToggleClient,
            final SharedLogsResourceService sharedLogsResourceService,
            final PortalService portalService) {
        // Mirrors the error-log handler above except for the download message handler. The two
        // handlers share no helper instance, so a change to how log access is filtered must be
        // made in both constructions.
        return new PortalsErrorLogsDownloadConnectedEnvironmentsHandler(
                featureToggleClient,
                new PortalErrorLogsDownloadMessageHandler(),
                new PortalLogAccessHelper(
                        sharedLogsResourceService,
                        new EmailErrorAlertErrorCodeFilter()),
                portalService
        );
    }
}
