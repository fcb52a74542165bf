/*
 * Fetches every application visible to the caller, sorted ascending by name. For deployment
 * reviewers, the same query runs through the security escalator with admin rights.
 */
package com.torneno.designdeployments.util;

import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;

public final class DeploymentAppUtils {
  private DeploymentAppUtils() {
    /** no-op */
  }

  public static Application[] getAllAccessibleApplications(SecurityEscalator securityEscalator,
          IsUserDeploymentReviewer isUserDeploymentReviewer, ApplicationService applicationService) throws InvalidGroupException {
    ResultPage applications;
    // Reviewers get the admin-run query, so their list can include applications their own
    // permissions would not show.
    if (isUserDeploymentReviewer.isCurrentUserDeploymentReviewer()) {
      applications = securityEscalator.runAsAdmin(() -> applicationService.getApplicationsPaging(0, -1, Application.COLUMN_NAME,
          Constants.SORT_ORDER_ASCENDING, true));
    } else {
      applications = applicationService.getApplicationsPaging(0, -1, Application.COLUMN_NAME, Constants.SORT_ORDER_ASCENDING, true);
    }
    // The cast expects the page's result array to hold Application elements.
    return (Application[]) applications.getResults();
  }
}
