/*
 * Deletes every deployment through DeploymentService each time it is evaluated, then returns a
 * boolean value built from 1.
 */
package com.torneno.designdeployments.functions.test;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.service.DeploymentService;

public class ClearAllDeployments extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_test_clearAllDeployments");
  private static final long serialVersionUID = 1L;

  private final transient DeploymentService deploymentService;

  public ClearAllDeployments(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // There is no check() call, so any arguments passed in are never read and the delete runs
    // unconditionally.
    this.deploymentService.deleteAll();
    return Type.BOOLEAN.valueOf(1);
  }
}
