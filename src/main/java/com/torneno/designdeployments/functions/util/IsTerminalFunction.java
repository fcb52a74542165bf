/*
 * Expression function that takes a "status" argument and returns TRUE when the named
 * Deployment.Status is terminal, FALSE otherwise.
 */
package com.torneno.designdeployments.functions.util;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.persistence.Deployment;

public class IsTerminalFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_util_isTerminal");
  private static final long serialVersionUID = 1L;
  private static final String KEYWORDS[] = { "status" };

  public IsTerminalFunction() {
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // No argument count or blank check is done before value[0] is read. The text of the Value is
    // used as it is.
    String currentStatus = String.valueOf(value[0]);
    // The name must exactly match a Deployment.Status constant; otherwise IllegalArgumentException
    // is thrown.
    Deployment.Status status = Deployment.Status.valueOf(currentStatus);
    return status.isTerminal() ? Value.TRUE : Value.FALSE;
  }

}
