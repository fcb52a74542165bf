// Host stand-in: the import engine's Spring configuration (facade, ICF importer, index search, missing-reference transformer).
package com.torneno.ix.spring;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.analysis.InspectMissingRefResultTransformer;
import com.torneno.ix.analysis.MissingRefTypeNameTransformer;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.icf.NonPackageIcfImporter;

@Configuration
@Import(AppianLegacyServicesSpringConfig.class)
public class IxSpringConfig {
  @Bean
  public ImportFacade importFacade(LegacyServiceProvider legacyServiceProvider) {
    return new ImportFacade(legacyServiceProvider);
  }

  @Bean
  public NonPackageIcfImporter nonPackageIcfImporter(LegacyServiceProvider legacyServiceProvider) {
    return new NonPackageIcfImporter(legacyServiceProvider);
  }

  @Bean
  public DesignObjectSearchService designObjectSearchService() {
    return new DesignObjectSearchService();
  }

  @Bean
  public InspectMissingRefResultTransformer missingRefTypeNameTransformer() {
    return new MissingRefTypeNameTransformer();
  }
}
