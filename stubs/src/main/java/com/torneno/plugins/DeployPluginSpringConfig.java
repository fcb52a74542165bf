// Host stand-in: the platform's Spring configuration of its plug-in services.
package com.torneno.plugins;

import com.torneno.host.Settings;
import com.torneno.plugins.cfg.PluginConfigurationService;

import java.io.File;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DeployPluginSpringConfig {

  /** The plug-in folder is {@code <data.dir>/plugins}, first filled from the seed data's {@code plugins}. */
  @Bean
  public PluginConfigurationService pluginConfigurationService() {
    Settings settings = Settings.get();
    return new PluginConfigurationService(new File(settings.dataDir(), "plugins"), settings.seed("plugins"));
  }

  @Bean
  public DeployPluginService deployPluginService(PluginConfigurationService pluginConfigurationService) {
    return new DeployPluginService(pluginConfigurationService);
  }

  @Bean
  public DeployablePluginInfoProvider deployablePluginInfoProvider() {
    return new DeployablePluginInfoProvider();
  }
}
