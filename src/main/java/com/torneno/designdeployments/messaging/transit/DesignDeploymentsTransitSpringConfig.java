/*
 * Spring wiring that builds the versioned Transit marshaller from every DeploymentVersionedHandler
 * bean in the context, along with the version comparator it holds. The imports bring in the
 * per-version handler configurations and the connected-environment service configuration whose
 * beans these factory methods take as parameters.
 */
package com.torneno.designdeployments.messaging.transit;

import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceSpringConfig;
import com.torneno.designdeployments.messaging.transit.v1.DesignDeploymentsTransitV1SpringConfig;
import com.torneno.designdeployments.messaging.transit.v2.DesignDeploymentsTransitV2SpringConfig;
import com.torneno.designdeployments.messaging.transit.v2_1.DesignDeploymentsTransitV2v1SpringConfig;
import com.torneno.designdeployments.messaging.transit.v2_2.DesignDeploymentsTransitV2v2SpringConfig;
import com.torneno.designdeployments.messaging.transit.v2_3.DesignDeploymentsTransitV2v3SpringConfig;
import com.torneno.designdeployments.messaging.transit.v2_4.DesignDeploymentsTransitV2v4SpringConfig;
import com.torneno.suite.SuiteConfiguration;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    // Beans declared in these configurations become candidates for the handler list injected into
    // the marshaller below.
    AppianSharedSpringConfig.class,
    ConnectedEnvironmentsServiceSpringConfig.class,
    DesignDeploymentsTransitV1SpringConfig.class,
    DesignDeploymentsTransitV2SpringConfig.class,
    DesignDeploymentsTransitV2v1SpringConfig.class,
    DesignDeploymentsTransitV2v2SpringConfig.class,
    DesignDeploymentsTransitV2v3SpringConfig.class,
    DesignDeploymentsTransitV2v4SpringConfig.class
})
public class DesignDeploymentsTransitSpringConfig {
    // Spring injects every DeploymentVersionedHandler bean as the list; the constructor indexes
    // them by message type, handled class and version, so a later handler with the same three keys
    // replaces the earlier one.
    @Bean
    public DeploymentVersionedTransitMarshaller deploymentVersionedTransitHandlerMap(
            List<DeploymentVersionedHandler> handlers,
            ConnectedEnvironmentsService connectedEnvironmentsService,
            AppianEnvVersionComparator appianEnvVersionComparator
    ) {
        return new DeploymentVersionedTransitMarshaller(handlers, connectedEnvironmentsService, appianEnvVersionComparator);
    }

    // A singleton by default, so the local major version it reads from SuiteConfiguration is fixed
    // for the life of the bean.
    @Bean
    public AppianEnvVersionComparator appianEnvVersionComparator(
            ConnectedEnvironmentsService connectedEnvironmentsService,
            SuiteConfiguration suiteConfiguration
    ) {
        return new AppianEnvVersionComparator(connectedEnvironmentsService, suiteConfiguration);
    }
}
