/*
 * Sends a new deployment, rebuilt from an earlier one, to a target environment, driven by four to
 * six positional arguments. eval loads the original deployment by UUID and requires the caller to
 * hold the ADMINISTRATOR role on it. It then builds the new deployment as the admin user through
 * DeploymentManager and sends it via DesignDeploymentRequestFunction.sendDeploymentRequest,
 * returning that method's dictionary. Privilege failures and any exception from building or
 * sending surface as AppianRuntimeException, with distinct error codes.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.actions.requested.DeploymentRequestedOnSourceEventActionV1;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.service.DeploymentServiceSecurity;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Function to send a Design Deployment Reuse Request from source env to target env. This function is used to reuse the previous
 * deployment: a new deployment is built from the original one and the request is sent to the target env.
 */
public class DesignDeploymentReuseFunction extends Function {
  public static final String          FN_NAME     = "dpl_app_sendDesignDeploymentReuse";

  public static final Id              FN_ID       = new Id(Domain.SYS, FN_NAME);

  /**
   * Arguments 4 and 5 are optional; a missing one counts as null.
   */
  private static final Integer        MIN_ARGS    = 4;
  private static final Integer        MAX_ARGS    = 6;

  /**
   * The order matches the positions read in eval, e.g. icfValueRefId at index 4 and
   * inspectResultsWrapperDocId at index 5.
   */
  private static final String[]       KEYWORDS    = {
      "targetEnvironmentId",
      "originalDeploymentUuid",
      "deploymentName",
      "deploymentDesc",
      "icfValueRefId",
      "inspectResultsWrapperDocId"
  };

  private static final long           serialVersionUID = 1L;

  private final transient DeploymentManager deploymentManager;
  private final transient DeploymentRequestedOnSourceEventActionV1 deploymentRequestedOnSourceEventAction;

  public DesignDeploymentReuseFunction(DeploymentManager deploymentManager, DeploymentRequestedOnSourceEventActionV1 deploymentRequestedOnSourceEventAction) {
    this.deploymentManager = deploymentManager;
    this.deploymentRequestedOnSourceEventAction = deploymentRequestedOnSourceEventAction;
    this.setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, MIN_ARGS, MAX_ARGS);

    long nanoStartTime = System.nanoTime();

    Long remoteEnvId = value[0].longValue();
    String deploymentUuid = value[1].toString();
    String deploymentName = value[2].toString();
    String deploymentDescription = value[3].toString();
    // A 4-argument call yields null for both optional ids, and so does a present argument whose
    // underlying value is null.
    Long icfValueRefId = value.length < 5 || value[4].getValue() == null ? null : Long.valueOf(value[4].longValue());
    Long inspectResultsWrapperDocId = value.length < 6 || value[5].getValue() == null ? null : Long.valueOf(value[5].longValue());
    // The requester is taken from the evaluation context before the admin block runs and is passed
    // into the build as a plain value.
    String requesterUuid = deploymentManager.usernameToUuid(context.getEffectiveUsername());

    Deployment originalDeployment = this.deploymentManager.getDeploymentService().get(deploymentUuid);
    // Runs before the try block, so the specific insufficient-privileges code is not replaced by
    // the generic code in the catch below.
    checkSufficientPrivileges(originalDeployment);

    try {
      // runAsAdminWithException lets exceptions thrown by the build, including checked ones, reach
      // the catch below.
      Deployment deployment = SpringSecurityContextHelper.runAsAdminWithException(() ->
              deploymentManager.buildDeploymentForReuse(remoteEnvId, originalDeployment, deploymentName, deploymentDescription, icfValueRefId, inspectResultsWrapperDocId, requesterUuid));
      return DesignDeploymentRequestFunction.sendDeploymentRequest(deploymentRequestedOnSourceEventAction, deployment, nanoStartTime);
    } catch (Exception e) {
      throw new AppianRuntimeException(e, ErrorCode.DESIGN_DEPLOYMENT_GENERIC_EXCEPTION);
    }
  }

  protected void checkSufficientPrivileges(Deployment originalDeployment) {
    // Checking for sufficient privileges is required because the build deployment call is run as an admin
    try {
      deploymentManager.getDeploymentService().checkSufficientPrivileges(originalDeployment, DeploymentServiceSecurity.Role.ADMINISTRATOR);
    } catch (InsufficientPrivilegesException e) {
      throw new AppianRuntimeException(ErrorCode.DESIGN_DEPLOYMENT_REUSE_INSUFFICIENT_PRIVILEGES);
    }
  }
}
