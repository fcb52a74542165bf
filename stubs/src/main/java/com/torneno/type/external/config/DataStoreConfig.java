// Host stand-in: the platform's configuration of a data store (which data source it uses).
package com.torneno.type.external.config;

public interface DataStoreConfig {
  /** The key of the data source: the setting {@code datasource.<key>} holds its JDBC URL. */
  String getDataSourceKey();
}
