// Host stand-in: the platform's Spring configuration of the legacy services (content, applications, IX folders).
package com.torneno.common.config;

import com.torneno.ag.AgSpringConfig;
import com.torneno.ag.UserDirectory;
import com.torneno.applications.ExtendedApplicationService;
import com.torneno.content.ExtendedContentService;
import com.torneno.host.DesignObjectStore;
import com.torneno.host.Settings;
import com.torneno.ix.IxFolder;
import com.torneno.suiteapi.content.DesignObjectContent;

import java.io.File;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(AgSpringConfig.class)
public class AppianLegacyServicesSpringConfig {
  /**
   * Content ids start here, so that they never meet the ids of the applications (the design-object
   * store's ids), which the content queries also find.
   */
  public static final long FIRST_CONTENT_ID = 1_000_000L;

  /** Also the context's ContentService. */
  @Bean
  public ExtendedContentService extendedContentService() {
    ExtendedContentService service = new ExtendedContentService(new File(Settings.get().dataDir(), "content"),
        FIRST_CONTENT_ID);
    service.addSource(new DesignObjectContent.Source(DesignObjectStore.get()));
    return service;
  }

  /** Also the context's ApplicationService. */
  @Bean
  public ExtendedApplicationService extendedApplicationService(ExtendedContentService extendedContentService,
      UserDirectory userDirectory) {
    return new ExtendedApplicationService(DesignObjectStore.get(), userDirectory, extendedContentService, Settings.get());
  }

  @Bean
  public LegacyServiceProvider legacyServiceProvider(ExtendedContentService extendedContentService,
      ExtendedApplicationService extendedApplicationService) {
    return new LegacyServiceProvider(extendedContentService, extendedApplicationService);
  }

  @Bean
  public IxFolder ixFolder(ExtendedContentService extendedContentService) {
    return new IxFolder(extendedContentService);
  }
}
