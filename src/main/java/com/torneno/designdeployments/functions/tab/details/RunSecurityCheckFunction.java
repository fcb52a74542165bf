/*
 * Answers whether the current user holds a named role on a deployment: true when the privilege
 * check passes, false when it throws InsufficientPrivilegesException.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.designdeployments.service.DeploymentServiceSecurity;
import com.torneno.exceptions.InsufficientPrivilegesException;

public class RunSecurityCheckFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_checkSecurity");
  private static final long serialVersionUID = 1L;
  private static final String[] KEYWORDS = { "id", "role" };

  private final transient DeploymentService deploymentService;

  public RunSecurityCheckFunction(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
    setKeywords(KEYWORDS);
  }

  @Override
  public com.torneno.core.expr.portable.Value eval(EvalPath evalPath, com.torneno.core.expr.portable.Value[] value, AppianScriptContext context) {
    check(value, 2, 2);
    Long id = value[0].longValue();
    String role = value[1].toString();

    DeploymentServiceSecurity.Role securityRole = getSecurityRole(role);

    // Only the privilege exception becomes false; any other exception from the service propagates
    // to the caller.
    try {
      deploymentService.checkSufficientPrivileges(id, securityRole);
      return Value.TRUE;
    } catch (InsufficientPrivilegesException e) {
      return Value.FALSE;
    }
  }

  private DeploymentServiceSecurity.Role getSecurityRole(String role) {
    // Matching is exact and case-sensitive: only "ADMINISTRATOR", "EDITOR" and "VIEWER" map to
    // roles. Any other string, such as "editor", returns null, which eval passes to the privilege
    // check as is.
    if ("ADMINISTRATOR".equals(role)) {
      return DeploymentServiceSecurity.Role.ADMINISTRATOR;
    } else if ("EDITOR".equals(role)) {
      return DeploymentServiceSecurity.Role.EDITOR;
    } else if ("VIEWER".equals(role)) {
      return DeploymentServiceSecurity.Role.VIEWER;
    }
    return null;
  }

}
