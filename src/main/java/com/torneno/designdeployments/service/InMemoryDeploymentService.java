/*
 * Keeps deployments and their events in maps for the life of the process, with one index from uuid
 * to id and one from event id to owning deployment id. Writes resolve the deployment by id or
 * uuid, fill defaults and ids on the caller's objects, then store copies. Reads copy again and
 * reattach a fresh deployment copy to each event. The conditional updates compare the stored
 * event's status with the expected one and then write, all inside one call. Privilege checks are
 * handed straight to the injected security object.
 */
package com.torneno.designdeployments.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventName;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventStatus;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.service.DeploymentServiceSecurity.Role;
import com.torneno.exceptions.InsufficientPrivilegesException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps deployments and events in memory for the life of the process. Every lookup returns a
 * detached copy; every change goes through one lock, so a conditional update is atomic.
 */
public class InMemoryDeploymentService implements DeploymentService {
  private static final Logger LOG = LoggerFactory.getLogger(InMemoryDeploymentService.class);

  private final DeploymentServiceSecurity security;
  /**
   * One counter hands out ids for deployments, events, applications, scripts and portals, so no
   * two share an id; a new deployment with two applications gets 1, its applications 2 and 3, and
   * its first event 4.
   */
  private final AtomicLong ids = new AtomicLong();
  /**
   * Holds the stored copies by id; insertion order is creation order, which the stream queries and
   * getAllDeployments return in.
   */
  private final Map<Long,Deployment> deployments = new LinkedHashMap<>();
  /**
   * Filled only by create and emptied only by deleteAll, so a uuid keeps pointing at its id.
   */
  private final Map<String,Long> idsByUuid = new LinkedHashMap<>();
  /** Stored events (their deployment left null) by id, in creation order. */
  private final Map<Long,DeploymentEvent> events = new LinkedHashMap<>();
  /**
   * Stored events carry no deployment, so this map is the only link from an event to its owner;
   * eventsOf filters on it.
   */
  private final Map<Long,Long> deploymentIdsByEventId = new LinkedHashMap<>();

  public InMemoryDeploymentService(DeploymentServiceSecurity security) {
    this.security = security;
  }

  @Override
  public synchronized Deployment get(Long id) {
    // The copy keeps later changes by the caller from reaching the stored object.
    Deployment stored = id == null ? null : deployments.get(id);
    return stored == null ? null : new Deployment(stored);
  }

  @Override
  public synchronized Deployment get(String uuid) {
    // An unknown uuid maps to a null id, which get(Long) turns into null.
    return uuid == null ? null : get(idsByUuid.get(uuid));
  }

  @Override
  public synchronized Deployment create(Deployment deployment) {
    // The passed object is filled in (uuid, id, time, status) and returned itself, not a copy.
    if (deployment.getUuid() == null) {
      deployment.setUuid(UUID.randomUUID().toString());
    }
    // The duplicate check comes before the id is drawn, so a rejected create uses no id.
    if (idsByUuid.containsKey(deployment.getUuid())) {
      throw new IllegalArgumentException("A deployment with uuid " + deployment.getUuid() + " already exists");
    }
    // The id must be set before store, which keys the map by it; child ids are drawn after it.
    deployment.setId(ids.incrementAndGet());
    if (deployment.getCreatedTs() == null) {
      deployment.setCreatedTs(System.currentTimeMillis());
    }
    if (deployment.getStatus() == null) {
      deployment.setStatus(Deployment.Status.IN_PROGRESS);
    }
    store(deployment);
    idsByUuid.put(deployment.getUuid(), deployment.getId());
    LOG.info("Created {}", deployment);
    return deployment;
  }

  @Override
  public synchronized Deployment createDeploymentAndEvent(Deployment deployment, DeploymentEvent event) {
    // Unlike createDeploymentEvent, no status is recomputed from the event here.
    create(deployment);
    insertEvent(deployment, event);
    return deployment;
  }

  @Override
  public void createDeploymentEvent(Deployment deployment, DeploymentEvent event) {
    createDeploymentEvent(deployment, event, false);
  }

  @Override
  public synchronized void createDeploymentEvent(Deployment deployment, DeploymentEvent event, boolean alsoUpdateDeployment) {
    if (alsoUpdateDeployment) {
      // Updating first lets insertEvent and the status calculation work on the stored fields.
      update(deployment);
    }
    insertEvent(deployment, event);
    // The event gets this service to compute with; synchronized locks are reentrant, so any call
    // it makes back into the service runs under the lock already held.
    storeStatus(deployment, event.calculateDeploymentStatus(deployment, this));
  }

  @Override
  public synchronized void updateDeploymentEvent(DeploymentEvent event) {
    // Throws when the event has no id or is unknown; the owning deployment stays as recorded.
    requireStoredEvent(event);
    events.put(event.getId(), detached(event));
  }

  @Override
  public synchronized void update(Deployment deployment) {
    // Writing the resolved id back lets a caller that knows only the uuid update the stored row.
    deployment.setId(requireStoredId(deployment));
    store(deployment);
  }

  @Override
  public boolean updateDeploymentStatusAndEvent(Deployment deployment, DeploymentEvent event, EventStatus expectedStatus) {
    return updateEventAndDeployment(deployment, event, expectedStatus, false);
  }

  @Override
  public boolean updateDeploymentAndEvent(Deployment deployment, DeploymentEvent event, EventStatus expectedStatus) {
    return updateEventAndDeployment(deployment, event, expectedStatus, true);
  }

  /**
   * A null expectedStatus means no condition. A non-null one fails for a new event, or when the
   * stored event's status differs; the result is false and nothing is written. Since the check and
   * the write happen in one synchronized call, two callers expecting the same status cannot both
   * succeed: the second sees what the first wrote.
   */
  private synchronized boolean updateEventAndDeployment(Deployment deployment, DeploymentEvent event, EventStatus expectedStatus,
      boolean wholeDeployment) {
    // Resolving first throws before any write, so an unknown deployment leaves no half-written
    // event.
    Long deploymentId = requireStoredId(deployment);
    deployment.setId(deploymentId);
    if (event.getId() == null) {
      if (expectedStatus != null) {
        return false;
      }
      insertEvent(deployment, event);
    } else {
      DeploymentEvent stored = requireStoredEvent(event);
      if (expectedStatus != null && stored.getStatus() != expectedStatus) {
        LOG.info("Event {} not updated: it is {}, not {}", event.getId(), stored.getStatus(), expectedStatus);
        return false;
      }
      event.setDeployment(deployment);
      if (event.getVersionId() == null) {
        event.setVersionId(deployment.getVersionId());
      }
      events.put(event.getId(), detached(event));
      // This also moves an existing event to this deployment if it was recorded under another one.
      deploymentIdsByEventId.put(event.getId(), deploymentId);
    }
    // The event is stored before the calculation, so the service it queries already sees it.
    Deployment.Status status = event.calculateDeploymentStatus(deployment, this);
    deployment.setStatus(status);
    // The whole-deployment path replaces every stored field; the other path changes only the
    // status.
    if (wholeDeployment) {
      store(deployment);
    } else {
      storeStatus(deployment, status);
    }
    return true;
  }

  @Override
  public synchronized void updateDeploymentStatus(Deployment deployment, Deployment.Status status) {
    // The status is set on the passed object even when nothing is stored; an unknown deployment is
    // only logged, while update would throw.
    deployment.setStatus(status);
    Long id = deployment.getId() != null && deployments.containsKey(deployment.getId()) ? deployment.getId()
        : idsByUuid.get(deployment.getUuid());
    if (id == null) {
      LOG.warn("No stored deployment {} to set to {}", deployment.getUuid(), status);
      return;
    }
    deployment.setId(id);
    storeStatus(deployment, status);
  }

  @Override
  public synchronized void updateDeploymentStatus(String uuid, Deployment.Status status) {
    // An unknown or null uuid yields a null id, which finds no deployment and takes the warning
    // path.
    Deployment stored = deployments.get(idsByUuid.get(uuid));
    if (stored == null) {
      LOG.warn("No deployment {} to set to {}", uuid, status);
      return;
    }
    // This edits the stored object in place.
    stored.setStatus(status);
  }

  @Override
  public synchronized void updateDeploymentApp(DeploymentApp deploymentApp) {
    for (Deployment stored : deployments.values()) {
      for (DeploymentApp app : stored.getDeploymentApps()) {
        // Child ids come from the shared counter, so at most one row matches. A null id on the
        // argument matches nothing and ends in the exception. Only the four copied fields change.
        if (app.getId() != null && app.getId().equals(deploymentApp.getId())) {
          app.setAppName(deploymentApp.getAppName());
          app.setAppUuid(deploymentApp.getAppUuid());
          app.setTargetApplication(deploymentApp.isTargetApplication());
          app.setProcessInstanceId(deploymentApp.getProcessInstanceId());
          return;
        }
      }
    }
    throw new IllegalArgumentException("No stored application row " + deploymentApp);
  }

  @Override
  public synchronized DeploymentEvent getDeploymentEventByName(Long deploymentId, EventName name) {
    DeploymentEvent latest = null;
    // Events come sorted by id, so the last match is the most recently created one with that name;
    // null if none.
    for (DeploymentEvent e : eventsOf(deploymentId)) {
      if (e.getName() == name) {
        latest = e;
      }
    }
    return latest;
  }

  @Override
  public synchronized DeploymentEvent getMostRecentEvent(String deploymentUuid) {
    List<DeploymentEvent> all = eventsOf(idsByUuid.get(deploymentUuid));
    // An unknown uuid gives an empty list and so null.
    return all.isEmpty() ? null : all.get(all.size() - 1);
  }

  @Override
  public synchronized List<DeploymentEvent> getDeploymentEventsById(Long deploymentId) {
    return eventsOf(deploymentId);
  }

  @Override
  public synchronized Set<String> getAllDeployedAppUniqueUuids() {
    // Application uuids from all deployments, duplicates dropped and kept in order of first
    // appearance.
    return deployments.values().stream().flatMap(d -> d.getDeploymentApps().stream()).map(DeploymentApp::getAppUuid)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }

  @Override
  public synchronized int getActiveExternalDeploymentsCount() {
    return (int) deployments.values().stream()
        .filter(d -> d.getType() == Deployment.Type.INCOMING_FROM_EXTERNAL_SYSTEM)
        .filter(d -> d.getStatus() == null || !d.getStatus().isTerminal())
        .count();
  }

  @Override
  public synchronized List<Deployment> getDeploymentsByAuditUuid(String auditUuid, Optional<Deployment.Type> type) {
    return deployments.values().stream()
        .filter(d -> auditUuid != null && auditUuid.equals(d.getAuditUuid()))
        .filter(d -> !type.isPresent() || type.get() == d.getType())
        .map(Deployment::new)
        .collect(Collectors.toList());
  }

  @Override
  public Role getAccessLevelRole(Deployment deployment) {
    return security.getAccessLevelRole(deployment);
  }

  @Override
  public void checkSufficientPrivileges(Deployment deployment, Role role) throws InsufficientPrivilegesException {
    security.checkSufficientPrivileges(deployment, role);
  }

  @Override
  public void checkSufficientPrivileges(Long deploymentId, Role role) throws InsufficientPrivilegesException {
    // An unknown id reaches the security check as null.
    security.checkSufficientPrivileges(get(deploymentId), role);
  }

  @Override
  public synchronized void deleteAll() {
    // The id counter is not reset, so ids after a deleteAll continue from the last one drawn.
    deployments.clear();
    idsByUuid.clear();
    events.clear();
    deploymentIdsByEventId.clear();
    LOG.info("Deleted every deployment");
  }

  /** Copies of every stored deployment, in creation order. */
  synchronized List<Deployment> getAllDeployments() {
    return deployments.values().stream().map(Deployment::new).collect(Collectors.toList());
  }

  private List<DeploymentEvent> eventsOf(Long deploymentId) {
    List<DeploymentEvent> found = new ArrayList<>();
    // An unknown or null deployment gives an empty list.
    Deployment stored = deploymentId == null ? null : deployments.get(deploymentId);
    if (stored == null) {
      return found;
    }
    // This scans every stored event, whatever deployment it belongs to.
    for (Map.Entry<Long,DeploymentEvent> e : events.entrySet()) {
      if (deploymentId.equals(deploymentIdsByEventId.get(e.getKey()))) {
        DeploymentEvent copy = new DeploymentEvent(e.getValue());
        // Each event gets its own copy of the current deployment, so one event's deployment cannot
        // be changed through another.
        copy.setDeployment(new Deployment(stored));
        found.add(copy);
      }
    }
    // Ids rise with each draw, so id order is creation order.
    found.sort(Comparator.comparing(DeploymentEvent::getId));
    return found;
  }

  private void insertEvent(Deployment deployment, DeploymentEvent event) {
    Long deploymentId = requireStoredId(deployment);
    deployment.setId(deploymentId);
    // A new id is drawn even if the event already had one.
    event.setId(ids.incrementAndGet());
    // The caller's event points at the caller's deployment; the stored copy is detached below.
    event.setDeployment(deployment);
    if (event.getVersionId() == null) {
      event.setVersionId(deployment.getVersionId());
    }
    if (event.getTimestamp() == null) {
      event.setTimestamp(System.currentTimeMillis());
    }
    events.put(event.getId(), detached(event));
    deploymentIdsByEventId.put(event.getId(), deploymentId);
  }

  private static DeploymentEvent detached(DeploymentEvent event) {
    DeploymentEvent copy = new DeploymentEvent(event);
    // Stored events hold no deployment snapshot that could go stale; eventsOf attaches the current
    // one on each read.
    copy.setDeployment(null);
    return copy;
  }

  private DeploymentEvent requireStoredEvent(DeploymentEvent event) {
    // An event with no id counts as not stored.
    DeploymentEvent stored = event.getId() == null ? null : events.get(event.getId());
    if (stored == null) {
      throw new IllegalArgumentException("No stored event " + event);
    }
    return stored;
  }

  private Long requireStoredId(Deployment deployment) {
    // The id wins only when it is a stored key; otherwise the uuid decides, so a passed id 7 that
    // isn't stored with a uuid indexed as 3 resolves to 3.
    Long id = deployment.getId() != null && deployments.containsKey(deployment.getId()) ? deployment.getId()
        : idsByUuid.get(deployment.getUuid());
    if (id == null) {
      throw new IllegalArgumentException("No stored deployment " + deployment);
    }
    return id;
  }

  private void storeStatus(Deployment deployment, Deployment.Status status) {
    deployment.setStatus(status);
    // The id must already be a stored key, as callers ensure through create or requireStoredId;
    // only the status of the stored object changes, in place.
    deployments.get(deployment.getId()).setStatus(status);
  }

  /**
   * Gives the children without ids their ids (on the passed objects too) and stores a copy; a
   * missing status or creation time keeps the stored one.
   */
  private void store(Deployment deployment) {
    // Ids are set on the caller's children, so the stored copy and the caller agree on them, and
    // updateDeploymentApp can later find a row by id.
    for (DeploymentApp app : deployment.getDeploymentApps()) {
      if (app.getId() == null) {
        app.setId(ids.incrementAndGet());
      }
    }
    for (DeploymentDbScript script : deployment.getDeploymentDbScripts()) {
      if (script.getId() == null) {
        script.setId(ids.incrementAndGet());
      }
    }
    // Portals may be null and are then skipped.
    if (deployment.getDeploymentPortals() != null) {
      for (DeploymentPortal portal : deployment.getDeploymentPortals()) {
        if (portal.getId() == null) {
          portal.setId(ids.incrementAndGet());
        }
      }
    }
    Deployment stored = deployments.get(deployment.getId());
    // A partial object passed to update therefore keeps the stored status and creation time.
    if (stored != null && deployment.getStatus() == null) {
      deployment.setStatus(stored.getStatus());
    }
    if (stored != null && deployment.getCreatedTs() == null) {
      deployment.setCreatedTs(stored.getCreatedTs());
    }
    Deployment copy = new Deployment(deployment);
    // The stored copy has no export request, so lookups return it as null.
    copy.setExportRequest(null);
    deployments.put(deployment.getId(), copy);
  }
}
