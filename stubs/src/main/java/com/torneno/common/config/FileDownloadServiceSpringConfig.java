// Host stand-in: the platform's Spring configuration of the file download service.
package com.torneno.common.config;

import com.torneno.content.ExtendedContentService;
import com.torneno.content.FileDownloadService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(AppianLegacyServicesSpringConfig.class)
public class FileDownloadServiceSpringConfig {
  @Bean
  public FileDownloadService fileDownloadService(ExtendedContentService extendedContentService) {
    return new FileDownloadService(extendedContentService);
  }
}
