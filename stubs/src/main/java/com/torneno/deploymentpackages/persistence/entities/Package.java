// Host stand-in: the platform's deployment package of an application (a named set of its objects, scripts and plug-ins).
package com.torneno.deploymentpackages.persistence.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Package {
  private final Long id;
  private final String uuid;
  private final String name;
  private final String description;
  private final String applicationUuid;
  private final String projMgmtUrl;
  private final String dataSourceUuid;
  private final List<String> objectUuids;
  private final List<String> dbScripts;
  private final List<String> pluginKeys;
  private final long createdTs;
  private final long modifiedTs;
  private Long icfDocumentId;

  public Package(Long id, String uuid, String name, String description, String applicationUuid, String projMgmtUrl,
      String dataSourceUuid, List<String> objectUuids, List<String> dbScripts, List<String> pluginKeys, long createdTs,
      long modifiedTs) {
    this.id = id;
    this.uuid = uuid;
    this.name = name;
    this.description = description;
    this.applicationUuid = applicationUuid;
    this.projMgmtUrl = projMgmtUrl;
    this.dataSourceUuid = dataSourceUuid;
    this.objectUuids = Collections.unmodifiableList(new ArrayList<>(objectUuids));
    this.dbScripts = Collections.unmodifiableList(new ArrayList<>(dbScripts));
    this.pluginKeys = Collections.unmodifiableList(new ArrayList<>(pluginKeys));
    this.createdTs = createdTs;
    this.modifiedTs = modifiedTs;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public String getApplicationUuid() {
    return applicationUuid;
  }

  public String getProjMgmtUrl() {
    return projMgmtUrl;
  }

  public String getDataSourceUuid() {
    return dataSourceUuid;
  }

  public List<String> getObjectUuids() {
    return objectUuids;
  }

  /** Names of the package's database scripts. */
  public List<String> getDbScripts() {
    return dbScripts;
  }

  public List<String> getPluginKeys() {
    return pluginKeys;
  }

  /** Id of the package's import customization file, or null. */
  public Long getIcfDocumentId() {
    return icfDocumentId;
  }

  public void setIcfDocumentId(Long icfDocumentId) {
    this.icfDocumentId = icfDocumentId;
  }

  public long getCreatedTs() {
    return createdTs;
  }

  public long getModifiedTs() {
    return modifiedTs;
  }
}
