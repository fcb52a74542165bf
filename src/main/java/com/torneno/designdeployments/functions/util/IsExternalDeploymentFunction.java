/*
 * Expression function that takes a single "type" argument and returns TRUE when the named
 * Deployment.Type is external, FALSE otherwise. The argument is read as text, and a blank string
 * is treated as null and rejected. The rest is an exact enum name lookup.
 */
package com.torneno.designdeployments.functions.util;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.persistence.Deployment;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;

public class IsExternalDeploymentFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_util_isExternalDeployment");
  private static final long serialVersionUID = 1L;
  private static final String KEYWORDS[] = { "type" };
  
  public IsExternalDeploymentFunction() {
    setKeywords(KEYWORDS);
  }
 
  @Override
  public Value eval(final EvalPath evalPath, final Value[] value, final AppianScriptContext context) {
    
    // Any argument count other than exactly one fails here.
    check(value, 1, 1);
    String typeStr = value[0].toString();

    //strings with only whitespace are null
    typeStr = StringUtils.isBlank(typeStr) ? null : typeStr;
    
    // An empty or whitespace-only type fails here with NullPointerException.
    Preconditions.checkNotNull(typeStr, "Parameter value should not be null.");
    // The lookup is case-sensitive. Unknown names throw IllegalArgumentException rather than
    // returning FALSE.
    Deployment.Type type = Deployment.Type.valueOf(typeStr);
    
    return type.isExternal() ? Value.TRUE : Value.FALSE;
  }
  
}
