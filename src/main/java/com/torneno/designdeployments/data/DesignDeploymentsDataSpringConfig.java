/*
 * Builds the Spring beans for the design deployments data layer. Most beans pair the
 * ConnectedEnvironmentsService with a message handler that is created right here and is not itself
 * a bean; handlers that encode versioned payloads share the one
 * DeploymentVersionedTransitMarshaller. The two portal monitoring functions are also published as
 * expression functions through a FunctionSupplier. Spring fills each method's parameters from the
 * imported configurations or from other beans in this class, so the order of the methods does not
 * matter.
 */
package com.torneno.designdeployments.data;

import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.ExtendedUserService;
import com.torneno.applications.ExtendedApplicationService;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.designdeployments.doc.DeploymentPluginFolderSupplier;
import com.torneno.designdeployments.doc.DesignDeploymentsDocSpringConfig;
import com.torneno.designdeployments.messaging.DeploymentUserUuidToDisplayNameMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUuidToStatusMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUuidToUserEmailMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUuidToUsernameBatchMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUuidToUsernameMessageHandler;
import com.torneno.designdeployments.messaging.PluginVersionMessageHandler;
import com.torneno.designdeployments.messaging.PortalErrorLogsDownloadMessageHandler;
import com.torneno.designdeployments.messaging.PortalErrorLogsMonitoringMessageHandler;
import com.torneno.designdeployments.messaging.PortalMetricsMonitoringMessageHandler;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.designdeployments.messaging.transit.DesignDeploymentsTransitSpringConfig;
import com.torneno.designdeployments.portals.errorlogs.PortalErrorLogsDownloadConnectedEnvironmentHelperImpl;
import com.torneno.designdeployments.portals.errorlogs.PortalErrorLogsMonitoringViewConnectedEnvironmentsFunction;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.service.DesignDeploymentsServiceSpringConfig;
import com.torneno.plugins.DeployPluginSpringConfig;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.portal.errorlog.PortalErrorLogsDownloadConnectedEnvironmentHelper;
import com.torneno.portal.monitoring.PortalMonitoringSpringConfig;
import com.torneno.portal.monitoring.PortalMonitoringViewPrometheusMetrics;
import com.torneno.portal.persistence.PortalService;
import com.torneno.portal.persistence.PortalServiceSpringConfig;
import com.torneno.publicportal.PortalManagerSpringConfig;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;
import com.torneno.suiteapi.personalization.GroupService;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The imported configurations supply the collaborators the bean methods take as parameters, such
 * as ConnectedEnvironmentsService, the transit marshaller, PortalService, the plugin services and
 * the Prometheus metrics.
 */
@Configuration
@Import({AgSpringConfig.class, AppianLegacyServicesSpringConfig.class, ConnectedEnvironmentsServiceSpringConfig.class, DeployPluginSpringConfig.class,
        DesignDeploymentsDocSpringConfig.class, DesignDeploymentsServiceSpringConfig.class, DesignDeploymentsTransitSpringConfig.class,
        PortalServiceSpringConfig.class, SecurityContextHelperSpringConfig.class, SuiteSpringConfig.class, PortalManagerSpringConfig.class,
        PortalMonitoringSpringConfig.class })
public class DesignDeploymentsDataSpringConfig {

    // Builds four user-lookup handlers on the same marshaller and passes them to
    // DeploymentUserRetriever together with the user and deployment services; the handlers exist
    // only inside that retriever.
    @Bean
    public DeploymentUserRetriever deploymentUserRetriever(DeploymentService deploymentService, ConnectedEnvironmentsService connectedEnvironmentsService, DeploymentVersionedTransitMarshaller transitMarshaller, ExtendedUserService extendedUserService) {
        return new DeploymentUserRetriever(connectedEnvironmentsService, new DeploymentUserUuidToDisplayNameMessageHandler(transitMarshaller),
                new DeploymentUuidToUsernameMessageHandler(transitMarshaller), extendedUserService, deploymentService, new DeploymentUuidToUserEmailMessageHandler(transitMarshaller),
                new DeploymentUuidToUsernameBatchMessageHandler(transitMarshaller));
    }

    // Maps each function's FN_ID to the bean that implements it, so the expression engine can
    // resolve a call by Id. Guava's ImmutableMap builder throws on duplicate keys when build()
    // runs, so two functions with the same Id would stop the context from starting.
    @Bean
    FunctionSupplier designDeploymentsFunctions(PortalMonitoringViewConnectedEnvironmentsFunction portalMonitoringViewConnectedEnvironmentsFunction, PortalErrorLogsMonitoringViewConnectedEnvironmentsFunction portalErrorLogsMonitoringViewConnectedEnvironmentsFunction) {
        ImmutableMap<Id, Function> functions = ImmutableMap.<Id, Function>builder()
                .put(PortalMonitoringViewConnectedEnvironmentsFunction.FN_ID, portalMonitoringViewConnectedEnvironmentsFunction)
                .put(PortalErrorLogsMonitoringViewConnectedEnvironmentsFunction.FN_ID, portalErrorLogsMonitoringViewConnectedEnvironmentsFunction)
                .build();
        return new FunctionSupplier(functions);
    }

    // The data retriever comes from the portalsMonitoringRetriever bean below; Spring matches it
    // by type.
    @Bean
    public PortalMonitoringViewConnectedEnvironmentsFunction portalMonitoringViewConnectedEnvironmentsFunction(PortalMonitoringViewDataRetriever portalMonitoringViewDataRetriever, PortalService portalService, ExtendedApplicationService extendedApplicationService, PortalMonitoringViewPrometheusMetrics portalMonitoringViewPrometheusMetrics) {
        return new PortalMonitoringViewConnectedEnvironmentsFunction(portalMonitoringViewDataRetriever, portalService, extendedApplicationService, portalMonitoringViewPrometheusMetrics);
    }

    // The bean is named after the method, portalsMonitoringRetriever, not after its type; its
    // handler takes no marshaller.
    @Bean
    public PortalMonitoringViewDataRetriever portalsMonitoringRetriever(ConnectedEnvironmentsService connectedEnvironmentsService) {
        return new PortalMonitoringViewDataRetriever(connectedEnvironmentsService, new PortalMetricsMonitoringMessageHandler());
    }

    // Unlike the metrics function, this one gets the connected environments service and its own
    // error-log handler directly, with no separate retriever bean.
    @Bean
    public PortalErrorLogsMonitoringViewConnectedEnvironmentsFunction portalErrorLogsMonitoringViewConnectedEnvironmentsFunction(ConnectedEnvironmentsService connectedEnvironmentsService, PortalMonitoringViewPrometheusMetrics portalMonitoringViewPrometheusMetrics) {
        return new PortalErrorLogsMonitoringViewConnectedEnvironmentsFunction(connectedEnvironmentsService, new PortalErrorLogsMonitoringMessageHandler(), portalMonitoringViewPrometheusMetrics);
    }

    // Exposed under the PortalErrorLogsDownloadConnectedEnvironmentHelper interface, so injection
    // points depend on the interface rather than on the Impl class.
    @Bean
    public PortalErrorLogsDownloadConnectedEnvironmentHelper portalErrorLogsDownloadConnectedEnvironmentHelper(ConnectedEnvironmentsService connectedEnvironmentsService) {
        return new PortalErrorLogsDownloadConnectedEnvironmentHelperImpl(connectedEnvironmentsService, new PortalErrorLogsDownloadMessageHandler());
    }


    // The status handler decodes deployment status replies with the shared versioned marshaller.
    @Bean
    public DeploymentStatusRetriever deploymentStatusRetriever(ConnectedEnvironmentsService connectedEnvironmentsService, DeploymentVersionedTransitMarshaller transitMarshaller) {
        return new DeploymentStatusRetriever(connectedEnvironmentsService, new DeploymentUuidToStatusMessageHandler(transitMarshaller));
    }

    // The anonymous ContextRetriever reads the Spring security context each time a method is
    // called, not once when the bean is created, so every check sees the user making that call.
    @Bean
    public IsUserDeploymentReviewer deploymentReviewerMember(DesignDeploymentConfiguration designDeploymentConfiguration, GroupService groupService) {
        return new IsUserDeploymentReviewer(designDeploymentConfiguration, groupService, new IsUserDeploymentReviewer.ContextRetriever() {

            @Override
            public String getCurrentUsername() {
                return SpringSecurityContextHelper.getCurrentUsername();
            }

            @Override
            public boolean isCurrentUserSystemAdmin() {
                return SpringSecurityContextHelper.isCurrentUserSystemAdmin();
            }
        });
    }

    // The constructor takes pluginConfigurationService before legacyServiceProvider, which is the
    // reverse of the parameter order here.
    @Bean
    public DeploymentPluginPackager deploymentPluginPackager(LegacyServiceProvider legacyServiceProvider, PluginConfigurationService pluginConfigurationService, DeploymentPluginFolderSupplier deploymentPluginFolderSupplier, SecurityEscalator securityEscalator) {
        return new DeploymentPluginPackager(pluginConfigurationService, legacyServiceProvider, deploymentPluginFolderSupplier, securityEscalator);
    }

    // The PluginConfigurationService is handed to the retriever, along with a version handler
    // built on the shared marshaller.
    @Bean
    public DeploymentPluginRetriever deploymentPluginRetriever(ConnectedEnvironmentsService connectedEnvironmentsService, DeploymentVersionedTransitMarshaller transitMarshaller, PluginConfigurationService pluginService) {
        return new DeploymentPluginRetriever(connectedEnvironmentsService, new PluginVersionMessageHandler(transitMarshaller), pluginService);
    }

}
