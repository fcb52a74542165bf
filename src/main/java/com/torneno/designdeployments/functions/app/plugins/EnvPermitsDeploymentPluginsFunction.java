/*
 * Exposes an expression function that tells whether plugin deployments are permitted for a target
 * environment. eval reads the environment id as a long and asks DeploymentManager under an admin
 * context supplied by SecurityEscalator. It then maps the boolean answer onto the expression TRUE
 * or FALSE constants.
 */
package com.torneno.designdeployments.functions.app.plugins;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.security.auth.SecurityEscalator;

public class EnvPermitsDeploymentPluginsFunction extends Function {

  public final static Id FN_ID = new Id(Domain.SYS, "dpl_app_doesEnvPermitPlugins");
  private static final String[] KEYWORDS = {
      "targetEnvironmentId"
  };
  private static final long serialVersionUID = 1L;
  /**
   * Both collaborators are transient, so they are not part of the function's serialized form and
   * are supplied only through the constructor.
   */
  private final transient DeploymentManager deploymentManager;
  private final transient SecurityEscalator securityEscalator;

  public EnvPermitsDeploymentPluginsFunction(DeploymentManager deploymentManager, SecurityEscalator securityEscalator) {
    this.deploymentManager = deploymentManager;
    this.securityEscalator = securityEscalator;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);
    final Long envId = value[0].longValue();
    boolean arePluginsPermitted = securityEscalator.runAsAdmin(() -> deploymentManager.arePluginDeploymentsPermitted(envId));
    return arePluginsPermitted ? Value.TRUE : Value.FALSE;
  }

}
