/*
 * Expression function that takes a single target environment id and returns a boolean value saying
 * whether the deployment manager permits DDL scripts in deployments to that environment; the query
 * runs in an admin security context and, unlike the trusted-deployments check, records no timing
 * metric.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.security.auth.SpringSecurityContextHelper;

public class EnvPermitsDeploymentDdls extends Function {
  public static final Id    FN_ID    = new Id(Domain.SYS, "dpl_app_doesEnvPermitDeploymentDdls");
  private static final String[] KEYWORDS = { "targetEnvironmentId" };
  private static final long serialVersionUID = 1L;
  private final transient DeploymentManager deploymentManager;

  public EnvPermitsDeploymentDdls(DeploymentManager deploymentManager) {
    this.deploymentManager = deploymentManager;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Exactly one argument is accepted.
    check(value, 1, 1);
    Long envId = value[0].longValue();
    // The admin context means the answer is computed without the caller's own permissions.
    boolean areDdlsPermitted = SpringSecurityContextHelper.runAsAdmin(() -> deploymentManager.areDeploymentDdlsPermitted(envId));
    return areDdlsPermitted ? Value.TRUE : Value.FALSE;
  }
}
