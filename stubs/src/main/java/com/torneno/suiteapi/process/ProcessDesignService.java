// Host stand-in: the platform's process design service (process models from the seed data; started instances recorded in memory).
package com.torneno.suiteapi.process;

import com.torneno.core.expr.portable.Type;
import com.torneno.host.Settings;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.LocaleString;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Seed section "processModels": {"id", "uuid", "name", "parameters": [{"name", "type"}]}; "name" is a text or
 * an object of language tag to text; "type" is a
 * type name or uuid of the expression engine (e.g. "Deployment", "Text"). The seed version is
 * published; {@link #updateProcessModel} adds an unpublished draft version.
 */
public class ProcessDesignService {
  private static final Logger LOG = LoggerFactory.getLogger(ProcessDesignService.class);

  private static final class Model {
    final Long id;
    final String uuid;
    final LocaleString name;
    final List<ProcessVariable[]> versions = new ArrayList<>();
    int publishedVersion;

    Model(Long id, String uuid, LocaleString name) {
      this.id = id;
      this.uuid = uuid;
      this.name = name;
    }

    ProcessModel version(int v) {
      return new ProcessModel(id, uuid, name, v, versions.size() - 1, versions.get(v));
    }
  }

  private final Map<Long,Model> models = new LinkedHashMap<>();
  private final Map<String,Long> idsByUuid = new LinkedHashMap<>();
  private final List<ProcessInstance> instances = new ArrayList<>();
  private long nextInstanceId = 1;

  public ProcessDesignService(Settings settings) {
    for (JsonElement e : settings.seed("processModels")) {
      JsonObject o = e.getAsJsonObject();
      Model m = new Model(o.get("id").getAsLong(), o.get("uuid").getAsString(), name(o.get("name")));
      List<ProcessVariable> params = new ArrayList<>();
      if (o.has("parameters")) {
        for (JsonElement p : o.getAsJsonArray("parameters")) {
          JsonObject po = p.getAsJsonObject();
          String typeName = po.get("type").getAsString();
          Type type = Type.getType(typeName);
          if (type == null) {
            LOG.warn("Process model {}: parameter {} has the unknown type {}", m.uuid, po.get("name").getAsString(), typeName);
          }
          params.add(new ProcessVariable(po.get("name").getAsString(), type == null ? null : type.getTypeId(), true));
        }
      }
      m.versions.add(params.toArray(new ProcessVariable[0]));
      models.put(m.id, m);
      idsByUuid.put(m.uuid, m.id);
    }
    LOG.info("Process models: {}", idsByUuid.keySet());
  }

  /** A name given as text (locale-neutral: {@code Locale.ROOT}) or as an object of language tag to text. */
  private static LocaleString name(JsonElement e) {
    LocaleString name = new LocaleString();
    if (e != null && e.isJsonObject()) {
      e.getAsJsonObject().entrySet().forEach(en -> name.put(Locale.forLanguageTag(en.getKey().replace('_', '-')),
          en.getValue().getAsString()));
    } else if (e != null && !e.isJsonNull()) {
      name.put(Locale.ROOT, e.getAsString());
    }
    return name;
  }

  private synchronized Model require(Long id) throws InvalidProcessModelException {
    Model m = id == null ? null : models.get(id);
    if (m == null) {
      throw new InvalidProcessModelException("No process model with id " + id);
    }
    return m;
  }

  public synchronized Long getProcessModelIdByUuid(String uuid) throws InvalidProcessModelException, PrivilegeException {
    Long id = uuid == null ? null : idsByUuid.get(uuid);
    if (id == null) {
      throw new InvalidProcessModelException("No process model with uuid " + uuid);
    }
    return id;
  }

  /** The latest version (a draft, if there is one). */
  public synchronized ProcessModel getProcessModel(Long id) throws InvalidProcessModelException, PrivilegeException {
    Model m = require(id);
    return m.version(m.versions.size() - 1);
  }

  /** The latest version (a draft, if there is one). */
  public synchronized ProcessModel getProcessModelByUuid(String uuid) throws InvalidProcessModelException, PrivilegeException {
    return getProcessModel(getProcessModelIdByUuid(uuid));
  }

  public synchronized ProcessModel getProcessModelLatestPublishedVersion(Long id)
      throws InvalidProcessModelException, PrivilegeException {
    Model m = require(id);
    return m.version(m.publishedVersion);
  }

  /** The parameters of the published version. */
  public synchronized ProcessVariable[] getProcessModelParameters(Long id) throws InvalidProcessModelException, PrivilegeException {
    return Arrays.stream(getProcessModelLatestPublishedVersion(id).getVariables())
        .filter(ProcessVariable::isParameter)
        .toArray(ProcessVariable[]::new);
  }

  /** Saves the model's variables as a new draft version (not published); returns that version. */
  public synchronized ProcessModel updateProcessModel(ProcessModel processModel)
      throws InvalidProcessModelException, PrivilegeException {
    Model m = require(processModel.getId());
    m.versions.add(processModel.getVariables());
    LOG.info("Saved a draft (version {}) of the process model {} ({})", m.versions.size() - 1, m.name, m.uuid);
    return m.version(m.versions.size() - 1);
  }

  /**
   * Starts the published version with the given parameter values (each must be a parameter of it)
   * as the current user: the instance is recorded and logged. Returns its id.
   */
  public Long initiateProcess(Long processModelId, ProcessStartConfig config)
      throws InvalidProcessModelException, PrivilegeException {
    ProcessInstance instance;
    synchronized (this) {
      Model m = require(processModelId);
      ProcessVariable[] declared = getProcessModelParameters(processModelId);
      Map<String,Object> values = new LinkedHashMap<>();
      for (ProcessVariable d : declared) {
        values.put(d.getName(), null);
      }
      for (ProcessVariable p : config.getProcessParameters()) {
        if (!values.containsKey(p.getName())) {
          throw new InvalidProcessModelException("The process model " + m.uuid + " has no parameter " + p.getName());
        }
        values.put(p.getName(), p.getValue());
      }
      instance = new ProcessInstance(nextInstanceId++, m.id, m.uuid, m.publishedVersion,
          SpringSecurityContextHelper.getCurrentUsername(), System.currentTimeMillis(), values);
      instances.add(instance);
    }
    LOG.info("Started process instance {} of the process model {} as {} with parameters {}", instance.getId(),
        instance.getProcessModelUuid(), instance.getInitiator(), instance.getParameters());
    return instance.getId();
  }

  /** Every instance started so far. */
  public synchronized List<ProcessInstance> getProcessInstances() {
    return new ArrayList<>(instances);
  }
}
