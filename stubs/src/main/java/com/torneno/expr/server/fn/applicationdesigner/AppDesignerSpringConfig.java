// Host stand-in: the application designer's Spring configuration (object type names).
package com.torneno.expr.server.fn.applicationdesigner;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppDesignerSpringConfig {
  @Bean
  public AppDesignerObjectTypeName appDesignerObjectTypeName() {
    return new AppDesignerObjectTypeName();
  }
}
