// Host stand-in: the platform's accessor of an application's post-deployment process (stored as properties of the application).
package com.torneno.applications;

import com.torneno.suiteapi.applications.Application;

public final class PostDeploymentProcessAccessor {
  public static final String PROCESS_PROPERTY = "postDeploymentProcess";
  public static final String PARAMETER_PROPERTY = "postDeploymentProcessParameter";

  private PostDeploymentProcessAccessor() {
  }

  /** Uuid of the process model to start after a deployment of the application, or null. */
  public static String getPostDeploymentProcess(Application application) {
    return application.getProperty(PROCESS_PROPERTY);
  }

  /** Name of the process parameter that receives the deployment, or null. */
  public static String getPostDeploymentProcessParam(Application application) {
    return application.getProperty(PARAMETER_PROPERTY);
  }

  public static void setPostDeploymentProcess(Application application, String processModelUuid) {
    application.setProperty(PROCESS_PROPERTY, processModelUuid);
  }

  public static void setPostDeploymentProcessParam(Application application, String parameterName) {
    application.setProperty(PARAMETER_PROPERTY, parameterName);
  }
}
