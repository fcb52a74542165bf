// Host stand-in: the platform's data store factory (one Hibernate SessionFactory per data source of the settings).
package com.torneno.type.external.teneoimpl;

import com.torneno.host.Settings;
import com.torneno.type.external.config.DataStoreConfig;
import com.torneno.type.model.DatatypeModelRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.NameNotFoundException;

import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data source {@code <key>} is the JDBC URL in the setting {@code datasource.<key>}
 * ({@code ${data.dir}} in it stands for the environment's data folder), with the optional settings
 * {@code datasource.<key>.user} and {@code datasource.<key>.password}. No data type is mapped, so a
 * store serves plain SQL work. Stores are shared by all factories of the JVM.
 */
public class TeneoDataStoreFactory {
  private static final Logger LOG = LoggerFactory.getLogger(TeneoDataStoreFactory.class);
  private static final Map<String,TeneoDataStore> STORES = new ConcurrentHashMap<>();

  /** The data types a store would map; none are mapped here. */
  private final DatatypeModelRepository datatypeModelRepository;

  public TeneoDataStoreFactory(DatatypeModelRepository datatypeModelRepository) {
    this.datatypeModelRepository = datatypeModelRepository;
  }

  /**
   * The store of the config's data source. An unknown data source fails with an
   * IllegalArgumentException whose cause is a NameNotFoundException.
   */
  public TeneoDataStore getTeneoDataStore(DataStoreConfig config) {
    String key = config.getDataSourceKey();
    Settings settings = Settings.get();
    String url = key == null ? null : settings.value("datasource." + key);
    if (url == null || url.isBlank()) {
      NameNotFoundException cause = new NameNotFoundException("No data source named " + key);
      throw new IllegalArgumentException("The data source " + key + " does not exist on this environment", cause);
    }
    return STORES.computeIfAbsent(key, k -> create(k,
        url.trim().replace("${data.dir}", settings.dataDir().getAbsolutePath()),
        settings.value("datasource." + k + ".user"), settings.value("datasource." + k + ".password")));
  }

  private static TeneoDataStore create(String key, String url, String user, String password) {
    StandardServiceRegistryBuilder builder = new StandardServiceRegistryBuilder()
        .applySetting(AvailableSettings.URL, url)
        .applySetting(AvailableSettings.POOL_SIZE, "5")
        .applySetting(AvailableSettings.HBM2DDL_AUTO, "none");
    if (user != null) {
      builder.applySetting(AvailableSettings.USER, user);
    }
    if (password != null) {
      builder.applySetting(AvailableSettings.PASS, password);
    }
    StandardServiceRegistry registry = builder.build();
    try {
      SessionFactory sessionFactory = new MetadataSources(registry).buildMetadata().buildSessionFactory();
      LOG.info("Opened data source {} at {}", key, url);
      return new TeneoDataStore(key, sessionFactory);
    } catch (RuntimeException e) {
      StandardServiceRegistryBuilder.destroy(registry);
      throw e;
    }
  }
}
