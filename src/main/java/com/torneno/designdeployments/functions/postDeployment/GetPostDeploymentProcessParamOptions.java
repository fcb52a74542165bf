/*
 * Exposes an expression function that lists the parameters of a process model that can receive a
 * deployment. eval resolves the given process model UUID to an id and loads the latest published
 * version. It keeps the names of variables that are parameters typed as deployment. Privilege and
 * invalid-model failures are rethrown as runtime exceptions carrying a matching error code.
 */
package com.torneno.designdeployments.functions.postDeployment;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.info.IsNullOrEmpty;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessVariable;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.Arrays;

public class GetPostDeploymentProcessParamOptions extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_postDeployment_getProcessParams");
  private static final long serialVersionUID = 1L;
  private static final String[] KEYWORDS = {
      "selectedProcessModelUuid"
  };

  private final ProcessDesignService processDesignService;

  public GetPostDeploymentProcessParamOptions(ProcessDesignService processDesignService) {
    this.processDesignService = processDesignService;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 1, 1);
    // A null or empty selection short-circuits to an empty string list without touching
    // ProcessDesignService.
    if (IsNullOrEmpty.isNullOrEmpty(value[0])) {
      return Type.LIST_OF_STRING.valueOf(new String[]{});
    }
    try {
      String pmUuid = value[0].toString();
      Long pmId = pmUuid != null ? processDesignService.getProcessModelIdByUuid(pmUuid) : null;
      ProcessModel processModel = processDesignService.getProcessModelLatestPublishedVersion(pmId);
      ProcessVariable[] processVariables = processModel.getVariables();
      // Both conditions must hold. For example, variables a (parameter, deployment), b (parameter,
      // text) and c (non-parameter, deployment) give just a.
      String[] processParamOptions = Arrays.stream(processVariables)
          .filter(
              (processVariable) -> processVariable.isParameter() && Type.DEPLOYMENT.getTypeId().equals(processVariable.getInstanceType())
          )
          .map(NamedTypedValue::getName)
          .toArray(String[]::new);
      return Type.LIST_OF_STRING.valueOf(processParamOptions);
    } catch (PrivilegeException e) {
      throw new AppianRuntimeException(e, ErrorCode.PROCESS_MODEL_INSUFFICIENT_PRIVILEGES);
    } catch (InvalidProcessModelException e) {
      throw new AppianRuntimeException(e, ErrorCode.INVALID_PM);
    }
  }

}
