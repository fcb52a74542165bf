/*
 * Expression function that maps one of three fixed error type names to the string form of the
 * matching ErrorCode constant and fails on any other name.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class DesignDeploymentErrorFunction extends Function {


  private static final long serialVersionUID = 1L;
  public static final String FN_NAME = "dpl_app_getErrorFunction";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final String[] KEYWORDS = new String[] { "errorType" };

  public DesignDeploymentErrorFunction() { setKeywords(KEYWORDS); }

  @Override
  public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext context) {
    check(params, 1, 1);  // validate parameters match function arguments
    // A Java string switch matches exactly and is case-sensitive, so design_deployment_timeout in
    // lower case falls to the default branch.
    switch (params[0].toString()) { // Retrieve errorType argument.
      case "DESIGN_DEPLOYMENT_TIMEOUT":
        // The result comes from ErrorCode's toString, wrapped as an expression string value.
        return Type.STRING.valueOf(ErrorCode.DESIGN_DEPLOYMENT_TIMEOUT.toString());
      case "DESIGN_DEPLOYMENT_DISABLED":
        return Type.STRING.valueOf(ErrorCode.DESIGN_DEPLOYMENT_DISABLED.toString());
      case "DESIGN_DEPLOYMENT_GENERIC_EXCEPTION":
        return Type.STRING.valueOf(ErrorCode.DESIGN_DEPLOYMENT_GENERIC_EXCEPTION.toString());
      default:
        // Unknown names throw IllegalStateException instead of returning a null or empty value, so
        // the error propagates to the expression caller.
        throw new IllegalStateException("Invalid input: " + params[0] + ". Valid inputs include DESIGN_DEPLOYMENT_TIMEOUT, DESIGN_DEPLOYMENT_DISABLED, DESIGN_DEPLOYMENT_GENERIC_EXCEPTION");
    }
  }
}
