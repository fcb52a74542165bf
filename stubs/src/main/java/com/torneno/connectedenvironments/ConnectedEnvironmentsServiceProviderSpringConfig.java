// Host stand-in: the platform's Spring config of the connected-environments service provider.
package com.torneno.connectedenvironments;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.torneno.connectedenvironments.persistence.ConnectedEnvironmentsServiceProvider;
import com.torneno.connectedenvironments.service.AuthenticationInfoProvider;
import com.torneno.host.Settings;

@Configuration
public class ConnectedEnvironmentsServiceProviderSpringConfig {
  @Bean
  public ConnectedEnvironmentsServiceProvider connectedEnvironmentsServiceProvider() {
    return new ConnectedEnvironmentsServiceProvider(AuthenticationInfoProvider.fromSettings(Settings.get()));
  }
}
