// Host stand-in: the platform's Spring configuration of process design.
package com.torneno.process;

import com.torneno.host.Settings;
import com.torneno.suiteapi.process.ProcessDesignService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProcessSpringConfig {
  @Bean
  public ProcessDesignService processDesignService() {
    return new ProcessDesignService(Settings.get());
  }
}
