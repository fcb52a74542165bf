// Host stand-in: a started process instance (the platform's process engine is not part of the stand-in; the start is recorded).
package com.torneno.suiteapi.process;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Read-only record of one process start; the constructor copies the parameters into an
 * unmodifiable map in their given order, so the caller's later changes don't show.
 */
public class ProcessInstance {
  private final Long id;
  private final Long processModelId;
  private final String processModelUuid;
  private final Integer processModelVersion;
  private final String initiator;
  private final long startedAt;
  private final Map<String,Object> parameters;

  public ProcessInstance(Long id, Long processModelId, String processModelUuid, Integer processModelVersion, String initiator,
      long startedAt, Map<String,Object> parameters) {
    this.id = id;
    this.processModelId = processModelId;
    this.processModelUuid = processModelUuid;
    this.processModelVersion = processModelVersion;
    this.initiator = initiator;
    this.startedAt = startedAt;
    this.parameters = Collections.unmodifiableMap(new LinkedHashMap<>(parameters));
  }

  public Long getId() {
    return id;
  }

  public Long getProcessModelId() {
    return processModelId;
  }

  public String getProcessModelUuid() {
    return processModelUuid;
  }

  public Integer getProcessModelVersion() {
    return processModelVersion;
  }

  public String getInitiator() {
    return initiator;
  }

  public long getStartedAt() {
    return startedAt;
  }

  /** Parameter name to value. */
  public Map<String,Object> getParameters() {
    return parameters;
  }

  @Override
  public String toString() {
    return "ProcessInstance[id=" + id + ", model=" + processModelUuid + " v" + processModelVersion + ", initiator="
        + initiator + ", parameters=" + parameters + "]";
  }
}
