// Host stand-in: the platform's Spring configuration of its data sources.
package com.torneno.datasources;

import com.torneno.rdbms.datasource.helper.DataSourceHelperService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppianDataSourcesSpringConfig {

  @Bean
  public DataSourceHelperService dataSourceHelperService() {
    return new DataSourceHelperService();
  }
}
