// Host stand-in: the platform's Spring configuration of the portal monitoring helpers and the shared logs.
package com.torneno.publicportal.helpers;

import com.torneno.host.Settings;
import com.torneno.portal.alerting.EmailErrorAlertErrorCodeFilter;
import com.torneno.portal.logs.PortalLogAccessHelper;
import com.torneno.portal.persistence.PortalService;
import com.torneno.publicportal.PortalManagerSpringConfig;
import com.torneno.publicportal.service.PortalAdministrationService;
import com.torneno.tomcat.logs.SharedLogsResourceService;

import java.io.File;
import java.io.IOException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(PortalManagerSpringConfig.class)
public class PortalManagerHelpersSpringConfig {

  /** The shared logs under {@code <data.dir>/logs}; the portals' seed error logs are written there on first start. */
  @Bean
  public SharedLogsResourceService sharedLogsResourceService(PortalService portalService) throws IOException {
    SharedLogsResourceService logs = new SharedLogsResourceService(new File(Settings.get().dataDir(), "logs"));
    PortalLogAccessHelper.seedErrorLogs(logs, portalService.getAll());
    return logs;
  }

  @Bean
  public PortalsMonitoringViewHelper portalsMonitoringViewHelper(PortalService portalService,
    PortalAdministrationService portalAdministrationService, SharedLogsResourceService sharedLogsResourceService) {
    return new PortalsMonitoringViewHelper(portalService, portalAdministrationService,
      new PortalLogAccessHelper(sharedLogsResourceService, new EmailErrorAlertErrorCodeFilter()));
  }
}
