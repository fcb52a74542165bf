// Host stand-in: the platform's Spring configuration of the type system (the TypeService bean).
package com.torneno.type;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import com.torneno.core.expr.portable.cdt.CdtTypes;
import com.torneno.suiteapi.type.TypeService;

@Configuration
public class TypeSpringConfig {

  @Bean
  public TypeService typeService() {
    // Values read from another environment name their CDT types by id, so every CDT type is registered up front.
    CdtTypes.registerAll();
    return new TypeService();
  }
}
