// Host stand-in: the platform's process model (one version of it: id, uuid, name, variables).
package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.LocaleString;

import java.util.Arrays;

public class ProcessModel {
  private final Long id;
  private final String uuid;
  private final LocaleString name;
  private final Integer version;
  private final Integer latestVersion;
  private ProcessVariable[] variables;

  public ProcessModel(Long id, String uuid, LocaleString name, Integer version, Integer latestVersion, ProcessVariable[] variables) {
    this.id = id;
    this.uuid = uuid;
    this.name = name;
    this.version = version;
    this.latestVersion = latestVersion;
    setVariables(variables);
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  /** The name in each of its locales. */
  public LocaleString getName() {
    return name;
  }

  /** Version number of the model's latest version (published or draft). */
  public Integer getLatestVersion() {
    return latestVersion;
  }

  /** Copies of the variables. */
  public ProcessVariable[] getVariables() {
    return Arrays.stream(variables).map(ProcessVariable::copy).toArray(ProcessVariable[]::new);
  }

  public void setVariables(ProcessVariable[] variables) {
    this.variables = Arrays.stream(variables).map(ProcessVariable::copy).toArray(ProcessVariable[]::new);
  }

  @Override
  public String toString() {
    return "ProcessModel[id=" + id + ", uuid=" + uuid + ", name=" + name + ", version=" + version + "]";
  }
}
