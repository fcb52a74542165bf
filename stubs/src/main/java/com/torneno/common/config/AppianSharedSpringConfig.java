// Host stand-in: the platform's shared Spring configuration (settings, toggles, monitoring, plug-ins, data stores).
package com.torneno.common.config;

import com.torneno.common.crypto.CryptoSpringConfig;
import com.torneno.common.monitoring.MonitoringSharedSpringConfig;
import com.torneno.datasources.AppianDataSourcesSpringConfig;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.globalization.GlobalizationSpringConfig;
import com.torneno.plugins.DeployPluginSpringConfig;
import com.torneno.suite.CustomBrandingSpringConfig;
import com.torneno.suite.SuiteSpringConfig;
import com.torneno.type.external.spring.DataStoresSpringConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    AppianDataSourcesSpringConfig.class,
    CryptoSpringConfig.class,
    CustomBrandingSpringConfig.class,
    DataStoresSpringConfig.class,
    DeployPluginSpringConfig.class,
    EngFeatureTogglesSpringConfig.class,
    GlobalizationSpringConfig.class,
    MonitoringSharedSpringConfig.class,
    SuiteSpringConfig.class
})
public class AppianSharedSpringConfig {
}
