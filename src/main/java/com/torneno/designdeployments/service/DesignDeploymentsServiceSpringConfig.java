/*
 * Spring wiring for the deployment services. The security bean is built from three callbacks: one
 * reads the current user, one checks the reviewer group and one reads application role sets. A
 * single InMemoryDeploymentService is created around that security bean, and the history service
 * is given that same store bean.
 */
package com.torneno.designdeployments.service;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.designdeployments.service.DeploymentServiceSecurity.Role;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.applications.ApplicationRoleSet;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The deployment store and its history queries. Roles come from the current user of the security
 * context, the reviewer group and the user's role set in each application.
 */
@Configuration
public class DesignDeploymentsServiceSpringConfig {

  @Bean
  public DeploymentServiceSecurity deploymentServiceSecurity(IsUserDeploymentReviewer isUserDeploymentReviewer,
      ExtendedApplicationService extendedApplicationService) {
    // Each method asks the security context helper at call time rather than capturing a user when
    // the bean is created, so one singleton bean answers for whoever is calling.
    DeploymentServiceSecurity.CurrentUser currentUser = new DeploymentServiceSecurity.CurrentUser() {
      @Override
      public String getUsername() {
        return SpringSecurityContextHelper.getCurrentUsername();
      }

      @Override
      public String getUuid() {
        return SpringSecurityContextHelper.getCurrentUserUuid();
      }

      @Override
      public boolean isSystemAdministrator() {
        return SpringSecurityContextHelper.isCurrentUserSystemAdmin();
      }
    };
    // If the application lookup throws, DeploymentServiceSecurity logs the error and skips that
    // application, so the user's role comes from the remaining applications.
    return new DeploymentServiceSecurity(currentUser, isUserDeploymentReviewer::isCurrentUserDeploymentReviewer,
        appUuid -> toRole(extendedApplicationService.getApplicationWithRoleSet(appUuid).getRoleSet()));
  }

  /**
   * The strongest flag wins, checked from administrate down to view; a null flag counts as false
   * through Boolean.TRUE.equals. For example, canAdministrate null with canEdit true gives EDITOR.
   */
  private static Role toRole(ApplicationRoleSet roleSet) {
    if (roleSet == null) {
      return Role.DENY;
    }
    if (Boolean.TRUE.equals(roleSet.getCanAdministrate())) {
      return Role.ADMINISTRATOR;
    }
    if (Boolean.TRUE.equals(roleSet.getCanEdit())) {
      return Role.EDITOR;
    }
    return Boolean.TRUE.equals(roleSet.getCanView()) ? Role.VIEWER : Role.DENY;
  }

  @Bean
  public InMemoryDeploymentService deploymentService(DeploymentServiceSecurity deploymentServiceSecurity) {
    return new InMemoryDeploymentService(deploymentServiceSecurity);
  }

  @Bean
  public InMemoryDeploymentHistoryService deploymentHistoryService(InMemoryDeploymentService deploymentService) {
    // The history service receives the same store bean, so its queries see exactly the deployments
    // this store holds.
    return new InMemoryDeploymentHistoryService(deploymentService);
  }
}
