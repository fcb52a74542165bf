// Host stand-in: the platform's Spring configuration of its services (the services are defined in the configurations it imports).
package com.torneno.common.config;

import com.torneno.ag.AgSpringConfig;
import com.torneno.process.ProcessSpringConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({AgSpringConfig.class, AppianLegacyServicesSpringConfig.class, ProcessSpringConfig.class})
public class AppianServicesSpringConfig {
}
