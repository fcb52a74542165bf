// Host stand-in: the platform's Spring configuration of the deployment package documents.
package com.torneno.deploymentpackages.content;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.content.ExtendedContentService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(AppianLegacyServicesSpringConfig.class)
public class DeploymentPackagesContentSpringConfig {
  @Bean
  public PackagesFolder packagesFolder(ExtendedContentService extendedContentService) {
    return new PackagesFolder(extendedContentService);
  }

  @Bean
  public DocumentCopyHelper documentCopyHelper(ExtendedContentService extendedContentService) {
    return new DocumentCopyHelper(extendedContentService);
  }
}
