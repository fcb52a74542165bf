// Host stand-in: the platform's configuration of a saved data store.
package com.torneno.type.external.config;

public class PersistedDataStoreConfigImpl implements DataStoreConfig {
  private final String dataStoreUuid;
  private final String dataSourceKey;

  /** The data store's uuid may be null (a data store for a data source only). */
  public PersistedDataStoreConfigImpl(String dataStoreUuid, String dataSourceKey) {
    this.dataStoreUuid = dataStoreUuid;
    this.dataSourceKey = dataSourceKey;
  }

  @Override
  public String getDataSourceKey() {
    return dataSourceKey;
  }

  @Override
  public String toString() {
    return "DataStoreConfig[" + (dataStoreUuid == null ? "" : dataStoreUuid + ", ") + "data source " + dataSourceKey + "]";
  }
}
