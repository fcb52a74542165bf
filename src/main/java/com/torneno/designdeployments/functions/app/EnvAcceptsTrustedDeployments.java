/*
 * Expression function that reports whether a target environment accepts trusted deployments,
 * asking the deployment manager in an admin security context and recording how long the check took
 * as a product metric.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.security.auth.SpringSecurityContextHelper;

public class EnvAcceptsTrustedDeployments extends Function {
  public static final Id    FN_ID    = new Id(Domain.SYS, "dpl_app_doesEnvAcceptDeployments");
  private static final String[] KEYWORDS = { "targetEnvironmentId" };
  private static final long serialVersionUID = 1L;
  public static final String DEPLOYMENT_MGR_TIME_TO_CHECK_REMOTE_AUTO_DEPLOY = "deploymentMgr.timeToCheckRemoteAutoDeploy";
  private final transient DeploymentManager deploymentManager;

  public EnvAcceptsTrustedDeployments(DeploymentManager deploymentManager) {
    this.deploymentManager = deploymentManager;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Exactly one argument, the target environment id.
    check(value, 1, 1);
    long nanoStartTime = System.nanoTime();
    Long envId = value[0].longValue();
    // The check runs in an admin context rather than with the caller's permissions.
    boolean acceptsDeployments = SpringSecurityContextHelper.runAsAdmin(() -> deploymentManager.areDeploymentsTrusted(envId));
    // The recorded time starts before the argument is read, so it covers the conversion and the
    // admin-context check together.
    ProductMetricsAggregatedDataCollector.recordTimeNanos(DEPLOYMENT_MGR_TIME_TO_CHECK_REMOTE_AUTO_DEPLOY, nanoStartTime);
    return acceptsDeployments ? Value.TRUE : Value.FALSE;
  }
}
