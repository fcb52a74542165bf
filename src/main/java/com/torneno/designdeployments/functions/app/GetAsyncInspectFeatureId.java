/*
 * Zero-argument expression function that returns, as a string value, the handler id constant
 * declared on the legacy async inspect handler.
 */
package com.torneno.designdeployments.functions.app;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.handler.DplConnEnvLegacyAsyncInspectHandler;

public class GetAsyncInspectFeatureId extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_app_getAsyncInspectFeatureId");

  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext scriptContext) {
    // Rejects any call that passes arguments.
    check(args, 0, 0);
    // The returned id comes from the legacy async handler, not the newer async handler used first
    // by the inspect function.
    return Type.STRING.valueOf(DplConnEnvLegacyAsyncInspectHandler.HANDLER_ID);
  }
}
