/*
 * Static helpers for a deployment's applications. The first picks the deployment apps that already
 * hold a process instance id. The second maps each deployment app to its Application through the
 * application service. The third turns an application's configured post-deployment process model
 * UUID into a process model id. ExecutePostDeployProcess calls them in that order and relies on
 * the empty-Optional results to decide when to skip.
 */
package com.torneno.designdeployments.postdeployprocess;

import com.torneno.applications.PostDeploymentProcessAccessor;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public final class DeploymentProcessHelper {

  private DeploymentProcessHelper() {}

  /**
   * The result is non-empty once any app has a stored process instance id, which callers read as
   * "a post-deployment process was already started". The list follows the set's iteration order.
   */
  public static List<DeploymentApp> getDeploymentAppWithPostDeploymentProcess(Deployment deployment) {
    Set<DeploymentApp> deploymentApps = deployment.getDeploymentApps();
    return deploymentApps.stream()
                         .filter(app -> app.getProcessInstanceId() != null)
                         .collect(Collectors.toList());
  }

  public static Optional<Map<DeploymentApp, Application>> getApplications(Deployment deployment,
                                                                          ApplicationService applicationService,
                                                                          Logger log)
      throws ApplicationNotFoundException, PrivilegeException {
    Set<DeploymentApp> deploymentApps = deployment.getDeploymentApps();
    // No apps gives an empty Optional rather than an empty map, so callers can treat it as nothing
    // to run.
    if (deploymentApps.isEmpty()) {
      return Optional.empty();
    }

    Map<DeploymentApp, Application> deploymentApptoApplicationMap = new HashMap<>();
    // One failed lookup stops the loop and rethrows, so callers get either a map of every app or
    // an exception, never a partial map.
    for (DeploymentApp depApp : deploymentApps) {
      try {
        deploymentApptoApplicationMap.put(
            depApp,
            applicationService.getApplicationByUuid(depApp.getAppUuid()));
      } catch (Exception e) {
        if (log != null) {
          log.error("Failed to find Application with UUID [{}] referenced by deployment [{}] because of "
                        + "the error: [{}]",
                    depApp.getAppUuid(),
                    deployment.getUuid(),
                    e.getMessage(),
                    e);
        }
        // Rethrowing the caught Exception compiles under the method's narrower throws clause
        // because it is effectively final and the try block only throws the declared checked
        // exceptions.
        throw e;
      }
    }
    return Optional.of(deploymentApptoApplicationMap);
  }

  public static Optional<Long> getProcessModelId(Application application,
                                                 ProcessDesignService processDesignService)
      throws InvalidProcessModelException, PrivilegeException {
    // A null UUID means the application has no post-deployment process configured, which gives an
    // empty result instead of a lookup.
    String processModelUuid = PostDeploymentProcessAccessor.getPostDeploymentProcess(application);
    return processModelUuid != null ?
        Optional.of(processDesignService.getProcessModelIdByUuid(processModelUuid)) :
        Optional.empty();
  }
}
