// Host stand-in: the Spring configuration of the platform's import, export and inspect reactions.
package com.torneno.object.action;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.PortalPublishingHelper;
import com.torneno.ix.spring.IxSpringConfig;
import com.torneno.object.remote.RdoApiClientSupplier;
import com.torneno.object.remote.RemoteRegistry;

@Configuration
@Import({AppianLegacyServicesSpringConfig.class, IxSpringConfig.class})
public class ObjectActionSpringConfig {
  @Bean
  public InspectReaction inspectReaction(ImportFacade importFacade) {
    return new InspectReaction(importFacade);
  }

  @Bean
  public ImportDeploymentHelper importDeploymentHelper() {
    return new ImportDeploymentHelper();
  }

  /** The portal publishing helper is the module's bean; it is looked up when a synchronous import needs it. */
  @Bean
  public ImportReaction importReaction(ImportFacade importFacade, LegacyServiceProvider legacyServiceProvider,
      ImportDeploymentHelper importDeploymentHelper, ObjectProvider<PortalPublishingHelper> portalPublishingHelper) {
    return new ImportReaction(importFacade, legacyServiceProvider, importDeploymentHelper, portalPublishingHelper::getIfAvailable);
  }

  @Bean
  public ExportDeploymentHelper exportDeploymentHelper() {
    return new ExportDeploymentHelper();
  }

  @Bean
  public ExportReaction exportReaction(ExportDeploymentHelper exportDeploymentHelper, LegacyServiceProvider legacyServiceProvider) {
    return new ExportReaction(exportDeploymentHelper, legacyServiceProvider);
  }

  @Bean
  public RemoteRegistry remoteRegistry() {
    return new RemoteRegistry();
  }

  @Bean
  public RdoApiClientSupplier rdoApiClientSupplier() {
    return new RdoApiClientSupplier();
  }
}
