/*
 * Tests InMemoryDeploymentService in two nested groups. Store covers ids, detached copies,
 * deployment status derived from events and the conditional status update. Privileges covers the
 * role each kind of user gets. Users plays the current user: the service's security reads its
 * mutable fields at each call, so a test switches user by assigning username and sysAdmin before
 * the call. JUnit builds a fresh outer instance, and with it a new service and Users, for every
 * test, and the nested classes use that instance's fields. deployment() is shared with the history
 * service test.
 */
package com.torneno.designdeployments.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.torneno.applications.ImportDetails;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventName;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventStatus;
import com.torneno.designdeployments.service.DeploymentServiceSecurity.Role;
import com.torneno.exceptions.InsufficientPrivilegesException;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

class InMemoryDeploymentServiceTest {
  /** The test's stand-in for the security context: who is "logged in" and what they may do. */
  static final class Users implements DeploymentServiceSecurity.CurrentUser {
    /**
     * Null means nobody is logged in; getUuid then returns null too.
     */
    String username;
    boolean sysAdmin;
    /**
     * Usernames for which the reviewer check of the security answers true.
     */
    final Set<String> reviewers = new HashSet<>();
    /**
     * Username to app uuid to role; a missing user or app yields DENY.
     */
    final Map<String,Map<String,Role>> appRoles = new HashMap<>();

    @Override
    public String getUsername() {
      return username;
    }

    @Override
    public String getUuid() {
      // Prefixing "uuid-" makes user "req" match requester "uuid-req", which is how the privilege
      // tests make someone the requester.
      return username == null ? null : "uuid-" + username;
    }

    @Override
    public boolean isSystemAdministrator() {
      return sysAdmin;
    }

    DeploymentServiceSecurity security() {
      // Both lambdas read username at call time, so later assignments to the fields take effect
      // without rebuilding the security.
      return new DeploymentServiceSecurity(this, () -> reviewers.contains(username),
          app -> appRoles.getOrDefault(username, Map.of()).getOrDefault(app, Role.DENY));
    }
  }

  /**
   * Builds a deployment with version id 2, the uuid as its name and one app; the requester is
   * compared with the current user's uuid.
   */
  static Deployment deployment(String uuid, Deployment.Type type, String requester, String appUuid, String appName) {
    return new Deployment.DeploymentBuilder().setUuid(uuid).setName(uuid).setType(type).setVersionId(2)
        .setRequesterUuid(requester).setDeploymentApps(DeploymentApp.buildDeploymentApp(appName, appUuid, true)).build();
  }

  final Users users = new Users();
  final InMemoryDeploymentService service = new InMemoryDeploymentService(users.security());

  @Nested
  class Store {
    @Test
    void createAssignsIdsAlsoOnTheEventAndReturnsDetachedCopies() {
      Deployment d = deployment("d1", Deployment.Type.INCOMING, "uuid-ann", "app1", "App One");
      DeploymentEvent requested = DeploymentEvent.availableEventBuilder(EventName.REQUESTED, d).build();
      // Creating both together assigns the deployment's id, createdTs and IN_PROGRESS status, and
      // gives the event its own id and the deployment's version id 2.
      Deployment created = service.createDeploymentAndEvent(d, requested);
      assertNotNull(created.getId());
      assertNotNull(created.getCreatedTs());
      assertEquals(Deployment.Status.IN_PROGRESS, created.getStatus());
      assertNotNull(requested.getId());
      assertEquals(2, requested.getVersionId());
      // Unknown uuid, unknown id and a missing event all give null rather than throwing.
      assertNull(service.get("nope"));
      assertNull(service.get(999L));
      assertNull(service.getDeploymentEventByName(created.getId(), EventName.IMPORTED));
      Deployment read = service.get("d1");
      // Each get returns a new object, so the rename below changes only the copy, and the store
      // keeps "d1".
      assertNotSame(read, service.get("d1"));
      read.setName("changed");
      assertEquals("d1", service.get(created.getId()).getName());
      assertEquals(requested.getId(), service.getMostRecentEvent("d1").getId());
      // A second deployment with an existing uuid is rejected.
      assertThrows(IllegalArgumentException.class, () -> service.create(deployment("d1", Deployment.Type.INCOMING, null, null, null)));
    }

    @Test
    void conditionalUpdateAppliesOnlyFromTheExpectedStatus() {
      Deployment d = deployment("d2", Deployment.Type.INCOMING, null, "app1", "App One");
      service.create(d);
      DeploymentEvent reviewed = new DeploymentEvent.DeploymentEventBuilder().setName(EventName.REVIEWED)
          .setStatus(EventStatus.AVAILABLE).setDeployment(d).build();
      // An AVAILABLE REVIEWED event puts the deployment into PENDING_REVIEW.
      service.createDeploymentEvent(d, reviewed);
      assertEquals(Deployment.Status.PENDING_REVIEW, service.get("d2").getStatus());

      // The event is fetched, its status changed and passed back; the update applies only if the
      // stored event still has status AVAILABLE.
      DeploymentEvent approve = service.getDeploymentEventByName(d.getId(), EventName.REVIEWED);
      approve.setStatus(EventStatus.SUCCESSFUL);
      // It does, so the approval is stored and the deployment returns to IN_PROGRESS.
      assertTrue(service.updateDeploymentStatusAndEvent(d, approve, EventStatus.AVAILABLE));
      assertEquals(Deployment.Status.IN_PROGRESS, service.get("d2").getStatus());

      // This copy was fetched after the approval, so the stored status is SUCCESSFUL, not
      // AVAILABLE: the update returns false and neither event nor deployment changes.
      DeploymentEvent concurrentReject = service.getDeploymentEventByName(d.getId(), EventName.REVIEWED);
      concurrentReject.setStatus(EventStatus.REJECTED);
      assertFalse(service.updateDeploymentStatusAndEvent(d, concurrentReject, EventStatus.AVAILABLE));
      assertEquals(EventStatus.SUCCESSFUL, service.getDeploymentEventByName(d.getId(), EventName.REVIEWED).getStatus());
      assertEquals(Deployment.Status.IN_PROGRESS, service.get("d2").getStatus());

      DeploymentEvent failed = service.getDeploymentEventByName(d.getId(), EventName.REVIEWED);
      failed.setStatus(EventStatus.FAILED);
      // A null expected status applies the update unconditionally; a FAILED review makes the
      // deployment FAILED.
      assertTrue(service.updateDeploymentStatusAndEvent(d, failed, null));
      assertEquals(Deployment.Status.FAILED, service.get("d2").getStatus());
    }

    @Test
    void finishedEventCompletesTheDeployment() {
      Deployment d = deployment("d3", Deployment.Type.OUTGOING, null, "app1", "App One");
      service.create(d);
      // A successful FINISHED event completes the deployment, and COMPLETED counts as terminal.
      service.createDeploymentEvent(d, DeploymentEvent.successEventBuilder(EventName.FINISHED, d).build());
      assertEquals(Deployment.Status.COMPLETED, service.get("d3").getStatus());
      assertTrue(service.get("d3").getStatus().isTerminal());

      // An import rolled back without rollback details counts as a rollback with errors.
      Deployment rolledBack = deployment("d4", Deployment.Type.INCOMING, null, "app1", "App One");
      service.create(rolledBack);
      DeploymentEvent imported = DeploymentEvent.successEventBuilder(EventName.IMPORTED, rolledBack).build();
      // ImportDetails with isRolledBack set and no rollback details, the case the comment above
      // describes.
      imported.setImportDetails(new ImportDetails());
      imported.getImportDetails().setIsRolledBack(true);
      service.createDeploymentEvent(rolledBack, imported);
      service.createDeploymentEvent(rolledBack, DeploymentEvent.successEventBuilder(EventName.FINISHED, rolledBack).build());
      assertEquals(Deployment.Status.REVERTED_WITH_ERRORS, service.get("d4").getStatus());
    }
  }

  @Nested
  class Privileges {
    /**
     * Both are requested by "uuid-req" in app1; the constructor stores them for each test, as
     * every test gets a new instance.
     */
    final Deployment incoming = deployment("in", Deployment.Type.INCOMING, "uuid-req", "app1", "App One");
    final Deployment outgoing = deployment("out", Deployment.Type.OUTGOING, "uuid-req", "app1", "App One");

    Privileges() {
      service.create(incoming);
      service.create(outgoing);
      // viewer and appadmin get roles in app1 only; reviewer gets no app role, only the reviewer
      // check.
      users.appRoles.put("viewer", Map.of("app1", Role.VIEWER));
      users.appRoles.put("appadmin", Map.of("app1", Role.ADMINISTRATOR));
      users.reviewers.add("reviewer");
    }

    /**
     * Switches the current user, then asks the service for that user's role on the deployment.
     */
    Role roleOf(String username, boolean sysAdmin, Deployment d) {
      users.username = username;
      users.sysAdmin = sysAdmin;
      return service.getAccessLevelRole(d);
    }

    @Test
    void rolesComeFromTheCurrentUser() {
      // A system administrator gets ADMINISTRATOR with no app role at all.
      assertEquals(Role.ADMINISTRATOR, roleOf("root", true, outgoing));
      assertEquals(Role.ADMINISTRATOR, roleOf("appadmin", false, outgoing));
      assertEquals(Role.VIEWER, roleOf("viewer", false, outgoing));
      // The requester gets EDITOR from being the requester, with no app role.
      assertEquals(Role.EDITOR, roleOf("req", false, outgoing));
      // Being a reviewer gives EDITOR on the incoming deployment but DENY on the outgoing one.
      assertEquals(Role.EDITOR, roleOf("reviewer", false, incoming));
      assertEquals(Role.DENY, roleOf("reviewer", false, outgoing));
      assertEquals(Role.DENY, roleOf("stranger", false, incoming));
      // No logged-in user gets DENY.
      assertEquals(Role.DENY, roleOf(null, false, incoming));
      // Access levels rise strictly from DENY through VIEWER and EDITOR to ADMINISTRATOR.
      assertTrue(Role.DENY.getAccessLevel() < Role.VIEWER.getAccessLevel()
          && Role.VIEWER.getAccessLevel() < Role.EDITOR.getAccessLevel()
          && Role.EDITOR.getAccessLevel() < Role.ADMINISTRATOR.getAccessLevel());
    }

    @Test
    void checkSufficientPrivilegesThrowsBelowTheRequiredRole() throws Exception {
      roleOf("viewer", false, incoming);
      // The id overload passes for a viewer asking for VIEWER.
      service.checkSufficientPrivileges(incoming.getId(), Role.VIEWER);
      assertThrows(InsufficientPrivilegesException.class, () -> service.checkSufficientPrivileges(incoming, Role.EDITOR));
      // A null required role throws as well.
      assertThrows(InsufficientPrivilegesException.class, () -> service.checkSufficientPrivileges(incoming, null));
      // An unknown id throws InsufficientPrivilegesException, not a not-found error.
      assertThrows(InsufficientPrivilegesException.class, () -> service.checkSufficientPrivileges(12345L, Role.VIEWER));
      roleOf("req", false, incoming);
      // The requester passes EDITOR but not ADMINISTRATOR.
      service.checkSufficientPrivileges(incoming, Role.EDITOR);
      assertThrows(InsufficientPrivilegesException.class, () -> service.checkSufficientPrivileges(incoming, Role.ADMINISTRATOR));
      roleOf("root", true, incoming);
      // A system administrator passes ADMINISTRATOR.
      service.checkSufficientPrivileges(incoming, Role.ADMINISTRATOR);
    }
  }
}
