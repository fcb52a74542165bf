/*
 * Spring configuration that builds the DeploymentManager bean from collaborators defined by the
 * imported configurations. The single @Bean method receives thirteen dependencies by type and
 * passes them straight to the DeploymentManager constructor. This is where the manager's document
 * manager, deployment service, connected environments service and messaging pieces are wired, and
 * DeploymentEventAction later reaches them through the manager's getters.
 */
package com.torneno.designdeployments.manager;

import com.torneno.ag.AgSpringConfig;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.designdeployments.apps.DeploymentAppParser;
import com.torneno.designdeployments.apps.DesignDeploymentsAppsSpringConfig;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.designdeployments.core.observer.DesignDeploymentsObserverSpringConfig;
import com.torneno.designdeployments.data.DeploymentPluginRetriever;
import com.torneno.designdeployments.data.DesignDeploymentsDataSpringConfig;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.doc.DesignDeploymentsDocSpringConfig;
import com.torneno.designdeployments.durability.DesignDeploymentsDurabilitySpringConfig;
import com.torneno.designdeployments.durability.ExternalLoadKafkaController;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.designdeployments.messaging.transit.DesignDeploymentsTransitSpringConfig;
import com.torneno.designdeployments.portals.DesignDeploymentsPortalImportSpringConfig;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.service.DesignDeploymentsServiceSpringConfig;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.ImportLockHelperUtility;
import com.torneno.object.query.converter.UserGroupConverterToUuid;
import com.torneno.object.query.converter.UserGroupUuidConvertorSpringConfig;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;
import com.torneno.suiteapi.personalization.UserProfileService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Marks the class as a source of bean definitions, so Spring calls the bean method when the
 * context starts and keeps the result as a singleton by default.
 */
@Configuration
@Import({
  // The imported configurations are registered together with this class, and between them and the
  // wider context they must supply a bean for each parameter of deploymentManager. If any
  // parameter type has no matching bean, context startup fails with an unsatisfied dependency.
  AgSpringConfig.class,
  ConnectedEnvironmentsServiceSpringConfig.class,
  DesignDeploymentsAppsSpringConfig.class,
  DesignDeploymentsDocSpringConfig.class,
  DesignDeploymentsDurabilitySpringConfig.class,
  DesignDeploymentsObserverSpringConfig.class,
  DesignDeploymentsPortalImportSpringConfig.class,
  DesignDeploymentsServiceSpringConfig.class,
  DesignDeploymentsTransitSpringConfig.class,
  EngFeatureTogglesSpringConfig.class,
  SuiteSpringConfig.class,
  UserGroupUuidConvertorSpringConfig.class,
  DesignDeploymentsDataSpringConfig.class
})
public class DesignDeploymentsManagerSpringConfig {

    // The bean name defaults to the method name, deploymentManager. Spring resolves each parameter
    // by type from the context before invoking the method.
    @Bean
    public DeploymentManager deploymentManager(DeploymentDocumentManager deploymentDocumentManager,
                                               ConnectedEnvironmentsService connectedEnvironmentsService,
                                               DesignDeploymentConfiguration designDeploymentConfiguration,
                                               UserProfileService extendedUserProfileService,
                                               DeploymentService deploymentService,
                                               UserGroupConverterToUuid userGroupConverterToUuid,
                                               DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller,
                                               DeploymentAppParser deploymentAppParser,
                                               DeploymentPluginRetriever deploymentPluginRetriever,
                                               DeploymentMessageAgent deploymentMessageAgent,
                                               FeatureToggleClient featureToggleClient,
                                               ImportLockHelperUtility importLockHelperUtility,
                                               ExternalLoadKafkaController externalLoadKafkaController) {
        // Arguments are passed positionally, in the same order as the method parameters, so any
        // change to the constructor's signature must be mirrored both here and in the parameter
        // list above.
        return new DeploymentManager(deploymentDocumentManager, connectedEnvironmentsService, designDeploymentConfiguration, extendedUserProfileService,
                deploymentService, userGroupConverterToUuid, deploymentVersionedTransitMarshaller, deploymentAppParser,
                deploymentPluginRetriever, deploymentMessageAgent, featureToggleClient, importLockHelperUtility,
                externalLoadKafkaController);
    }

}
