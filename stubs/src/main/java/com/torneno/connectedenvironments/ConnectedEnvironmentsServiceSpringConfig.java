// Host stand-in: the platform's Spring config of the connected-environments service.
package com.torneno.connectedenvironments;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.torneno.host.Settings;

@Configuration
public class ConnectedEnvironmentsServiceSpringConfig {
  @Bean
  public ConnectedEnvironmentsService connectedEnvironmentsService() {
    return new ConnectedEnvironmentsService(Settings.get());
  }
}
