// Host stand-in: the platform's Spring configuration of its key store.
package com.torneno.common.crypto;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CryptoSpringConfig {

  /** One key store configuration, made when first asked for. */
  @Bean
  public Supplier<KeyStoreConfig> keyStoreConfigSupplier() {
    return Suppliers.memoize(KeyStoreConfig::new);
  }
}
