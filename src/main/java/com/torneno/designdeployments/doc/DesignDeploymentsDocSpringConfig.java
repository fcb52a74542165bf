/*
 * Spring configuration wiring the document-layer beans: the folder-id supplier, the plugin-folder
 * supplier and the primary DeploymentDocumentManager. It imports the configurations that provide
 * their dependencies, such as the legacy services, IxFolder, AsyncTaskAgent and security
 * escalator. The manager bean is registered as a task observer with the AsyncTaskAgent before it
 * is returned, so the agent knows it from the moment the bean exists.
 */
package com.torneno.designdeployments.doc;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.CryptoSpringConfig;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.connectedenvironments.ConnectedEnvironmentsServiceProviderSpringConfig;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.DesignDeploymentsObserverSpringConfig;
import com.torneno.globalization.GlobalizationSpringConfig;
import com.torneno.ix.IxFolder;
import com.torneno.ix.spring.IxSpringConfig;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.google.common.base.Supplier;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

@Configuration
@Import({
    AppianLegacyServicesSpringConfig.class,
    ConnectedEnvironmentsServiceProviderSpringConfig.class,
    CryptoSpringConfig.class,
    DesignDeploymentsObserverSpringConfig.class,
    GlobalizationSpringConfig.class,
    IxSpringConfig.class,
    SecurityContextHelperSpringConfig.class
})
public class DesignDeploymentsDocSpringConfig {
  @Bean
  DeploymentFolderSupplier deploymentFolderSupplier(IxFolder ixFolder) {
    return new DeploymentFolderSupplier(ixFolder);
  }

  // Marked @Primary so this bean is chosen when more than one candidate of its type is available
  // for injection.
  @Bean
  @Primary
  public DeploymentDocumentManager deploymentDocumentManager(
      LegacyServiceProvider legacyServiceProvider,
      GlobalizationService globalizationService,
      Supplier<KeyStoreConfig> keyStoreConfigSupplier,
      DeploymentFolderSupplier deploymentFolderSupplier,
      DeploymentPluginFolderSupplier deploymentPluginFolderSupplier,
      ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider,
      AsyncTaskAgent asyncTaskAgent,
      SecurityEscalator securityEscalator) {
    DeploymentDocumentManager deploymentDocumentManager = new DeploymentDocumentManager(
        legacyServiceProvider,
        globalizationService,
        keyStoreConfigSupplier,
        deploymentFolderSupplier,
        deploymentPluginFolderSupplier,
        connectedEnvironmentsServiceProvider.getAuthenticationInfoProvider(),
        securityEscalator
    );
    // Registration happens here instead of in the constructor, so the manager itself does not
    // depend on the agent.
    asyncTaskAgent.registerTaskObserver(deploymentDocumentManager);
    return deploymentDocumentManager;
  }

  @Bean
  public DeploymentPluginFolderSupplier deploymentPluginFolder(LegacyServiceProvider legacyServiceProvider){
    // A method reference is passed, so the content service is fetched on each get call rather than
    // once at bean creation. This also makes the extended content service usable where a
    // ContentService supplier is expected.
    return new DeploymentPluginFolderSupplier(legacyServiceProvider::getExtendedContentService);
  }
}
