package com.torneno.designdeployments.service;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventName;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventStatus;
import com.torneno.designdeployments.service.DeploymentServiceSecurity.Role;
import com.torneno.exceptions.InsufficientPrivilegesException;

/**
 * The store of deployments and their events. Lookups return detached copies (null when absent);
 * a change is stored only through these methods.
 */
public interface DeploymentService {
  Deployment get(Long id);

  Deployment get(String uuid);

  /** Stores a new deployment: assigns its id (and its children's), a uuid and creation time when missing, IN_PROGRESS when it has no status. */
  Deployment create(Deployment deployment);

  /** Creates the deployment and its first event; both passed objects get their ids. */
  Deployment createDeploymentAndEvent(Deployment deployment, DeploymentEvent event);

  /** Stores a new event of the deployment (id, deployment, version id and time set on the passed event) and the status it implies. */
  void createDeploymentEvent(Deployment deployment, DeploymentEvent event);

  /** The same, also storing every field of the deployment when {@code alsoUpdateDeployment}. */
  void createDeploymentEvent(Deployment deployment, DeploymentEvent event, boolean alsoUpdateDeployment);

  /** Stores the event's fields; the deployment's status stays. */
  void updateDeploymentEvent(DeploymentEvent event);

  /** Stores every field of the deployment (and its children). */
  void update(Deployment deployment);

  /**
   * Stores the event and the deployment status it implies, atomically, but only while the stored
   * event still has the expected status (any status when null). False when it did not.
   */
  boolean updateDeploymentStatusAndEvent(Deployment deployment, DeploymentEvent event, EventStatus expectedStatus);

  /** Like {@link #updateDeploymentStatusAndEvent}, storing every field of the deployment too. */
  boolean updateDeploymentAndEvent(Deployment deployment, DeploymentEvent event, EventStatus expectedStatus);

  void updateDeploymentStatus(Deployment deployment, Deployment.Status status);

  void updateDeploymentStatus(String uuid, Deployment.Status status);

  /** Stores an application row of a stored deployment (e.g. its started process instance). */
  void updateDeploymentApp(DeploymentApp deploymentApp);

  /** The latest event of that name of the deployment, or null. */
  DeploymentEvent getDeploymentEventByName(Long deploymentId, EventName name);

  /** The latest event of the deployment, or null. */
  DeploymentEvent getMostRecentEvent(String deploymentUuid);

  /** The deployment's events in the order they were created. */
  List<DeploymentEvent> getDeploymentEventsById(Long deploymentId);

  /** The uuids of every application any deployment carried. */
  Set<String> getAllDeployedAppUniqueUuids();

  /** Incoming deployments of external systems that are not finished. */
  int getActiveExternalDeploymentsCount();

  /** The deployments with that audit uuid, only those of the type when one is given. */
  List<Deployment> getDeploymentsByAuditUuid(String auditUuid, Optional<Deployment.Type> type);

  /** The current user's role on the deployment, never null. */
  Role getAccessLevelRole(Deployment deployment);

  void checkSufficientPrivileges(Deployment deployment, Role role) throws InsufficientPrivilegesException;

  /** As above for the deployment with that id; an unknown id fails the check. */
  void checkSufficientPrivileges(Long deploymentId, Role role) throws InsufficientPrivilegesException;

  /** Removes every deployment and event. */
  void deleteAll();
}
