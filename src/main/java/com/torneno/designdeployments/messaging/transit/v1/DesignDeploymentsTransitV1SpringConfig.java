/*
 * Spring configuration that registers one bean for each of eight V1 Transit handlers, importing
 * the document and service configurations that supply DeploymentDocumentManager and
 * DeploymentService.
 */
package com.torneno.designdeployments.messaging.transit.v1;

import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.doc.DesignDeploymentsDocSpringConfig;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.service.DesignDeploymentsServiceSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({DesignDeploymentsDocSpringConfig.class, DesignDeploymentsServiceSpringConfig.class})
public class DesignDeploymentsTransitV1SpringConfig {
    
  // Handlers without constructor dependencies are created directly.
  @Bean
  DeploymentDbScriptV1Handler deploymentDbScriptV1Handler() {
    return new DeploymentDbScriptV1Handler();
  }

  @Bean
  DeploymentEventWithDetailsV1Handler deploymentEventWithDetailsV1Handler(DeploymentService deploymentService) {
    return new DeploymentEventWithDetailsV1Handler(deploymentService);
  }
  
  @Bean
  DeploymentFileV1Handler deploymentFileV1Handler(DeploymentDocumentManager deploymentDocumentManager) {
    return new DeploymentFileV1Handler(deploymentDocumentManager);
  }
  
  @Bean
  DeploymentToRequestV1Handler deploymentToRequestV1Handler() {
    return new DeploymentToRequestV1Handler();
  }

  @Bean
  DetachedDeploymentEventV1Handler detachedDeploymentEventV1Handler() {
    return new DetachedDeploymentEventV1Handler();
  }
  
  @Bean
  ImportDetailsV1Handler importDetailsV1Handler() {
    return new ImportDetailsV1Handler();
  }
  
  @Bean
  DeploymentTokenV1Handler deploymentTokenV1Handler() {
    return new DeploymentTokenV1Handler();
  }

  @Bean
  DeploymentStatusRequestV1Handler deploymentStatusRequestV1Handler() {
    return new DeploymentStatusRequestV1Handler();
  }
}
