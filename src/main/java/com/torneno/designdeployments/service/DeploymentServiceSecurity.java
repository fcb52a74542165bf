package com.torneno.designdeployments.service;

import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides the current user's role on a deployment: a system administrator is ADMINISTRATOR;
 * otherwise the highest role the user has in the deployment's applications, raised to EDITOR for
 * the requester and, on an incoming deployment, for a deployment reviewer; anyone else is DENY.
 */
public class DeploymentServiceSecurity {
  private static final Logger LOG = LoggerFactory.getLogger(DeploymentServiceSecurity.class);

  public enum Role {
    DENY(0), VIEWER(1), EDITOR(2), ADMINISTRATOR(3);

    private final int accessLevel;

    Role(int accessLevel) {
      this.accessLevel = accessLevel;
    }

    public int getAccessLevel() {
      return accessLevel;
    }

    public boolean isAtLeast(Role other) {
      return accessLevel >= other.accessLevel;
    }

    public static Role max(Role a, Role b) {
      return a.accessLevel >= b.accessLevel ? a : b;
    }
  }

  /** Who the current user is. */
  public interface CurrentUser {
    String getUsername();

    String getUuid();

    boolean isSystemAdministrator();
  }

  /** Whether the current user is in the deployment reviewer group. */
  public interface ReviewerCheck {
    boolean isCurrentUserDeploymentReviewer() throws Exception;
  }

  /** The current user's role in an application (DENY when the user has none or the application is unknown). */
  public interface ApplicationRoles {
    Role getCurrentUserRole(String appUuid) throws Exception;
  }

  private final CurrentUser currentUser;
  private final ReviewerCheck reviewerCheck;
  private final ApplicationRoles applicationRoles;

  public DeploymentServiceSecurity(CurrentUser currentUser, ReviewerCheck reviewerCheck, ApplicationRoles applicationRoles) {
    this.currentUser = currentUser;
    this.reviewerCheck = reviewerCheck;
    this.applicationRoles = applicationRoles;
  }

  /** The current user's role on the deployment, never null. */
  public Role getAccessLevelRole(Deployment deployment) {
    if (deployment == null || currentUser.getUsername() == null) {
      return Role.DENY;
    }
    if (currentUser.isSystemAdministrator()) {
      return Role.ADMINISTRATOR;
    }
    Role role = Role.DENY;
    for (DeploymentApp app : deployment.getDeploymentApps()) {
      try {
        Role appRole = applicationRoles.getCurrentUserRole(app.getAppUuid());
        role = Role.max(role, appRole == null ? Role.DENY : appRole);
      } catch (Exception e) {
        LOG.debug("No role of {} in application {}: {}", currentUser.getUsername(), app.getAppUuid(), e.getMessage());
      }
    }
    if (deployment.getRequesterUuid() != null && deployment.getRequesterUuid().equals(currentUser.getUuid())) {
      role = Role.max(role, Role.EDITOR);
    }
    if (!role.isAtLeast(Role.EDITOR) && deployment.getType() != null && deployment.getType().isIncoming() && isReviewer()) {
      role = Role.EDITOR;
    }
    return role;
  }

  private boolean isReviewer() {
    try {
      return reviewerCheck.isCurrentUserDeploymentReviewer();
    } catch (Exception e) {
      LOG.warn("The reviewer group of {} could not be checked: {}", currentUser.getUsername(), e.getMessage());
      return false;
    }
  }

  /** Throws unless the current user has at least the required role (a null role is never met). */
  public void checkSufficientPrivileges(Deployment deployment, Role required) throws InsufficientPrivilegesException {
    Role role = getAccessLevelRole(deployment);
    if (required == null || !role.isAtLeast(required)) {
      throw new InsufficientPrivilegesException(currentUser.getUsername(),
          deployment == null ? "no deployment" : "deployment " + deployment.getUuid() + " (role " + role + ", needs " + required + ")",
          ErrorCode.DESIGN_DEPLOYMENT_INSUFFICIENT_PRIVILEGES);
    }
  }
}
