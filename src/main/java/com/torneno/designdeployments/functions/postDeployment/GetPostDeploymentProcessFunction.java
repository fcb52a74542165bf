/*
 * Exposes an expression function that looks up an application's configured post-deployment process
 * model and parameter name. eval runs the lookup as admin. getPostDeploymentProcess reads the
 * stored process model UUID and parameter from the application and resolves the UUID to an id
 * through ProcessDesignService. buildReturnMap then packs both into a success dictionary. Lookup
 * failures become an error dictionary rather than an exception.
 */
package com.torneno.designdeployments.functions.postDeployment;

import com.torneno.applications.PostDeploymentProcessAccessor;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;

public class GetPostDeploymentProcessFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_postDeployment_getPostDeploymentProcess");
  private static final long serialVersionUID = 1L;
  private static final String[] KEYWORDS = {
      "appUuid"
  };
  private final transient ApplicationService applicationService;
  private final transient ProcessDesignService processDesignService;

  public GetPostDeploymentProcessFunction(ApplicationService applicationService, ProcessDesignService processDesignService) {
    this.applicationService = applicationService;
    this.processDesignService = processDesignService;
    setKeywords(KEYWORDS);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 1, 1);
    // The argument is taken through toString, so any value type is accepted as the application
    // UUID.
    final String appUuid = value[0].toString();

    return SpringSecurityContextHelper.runAsAdmin(() -> getPostDeploymentProcess(applicationService, appUuid));
  }

  /**
   * Called from eval with the instance's application service; the process design service is always
   * read from the field.
   */
  Value getPostDeploymentProcess(ApplicationService applicationService, String appUuid) {
    try {
      Application application = applicationService.getApplicationByUuid(appUuid);
      String processModelUuid = PostDeploymentProcessAccessor.getPostDeploymentProcess(application);
      // An application with no stored process yields a null id, which buildReturnMap turns into a
      // null process model value while still returning the parameter name.
      Long processModelId = processModelUuid != null ? processDesignService.getProcessModelIdByUuid(processModelUuid) : null;
      return buildReturnMap(processModelId, PostDeploymentProcessAccessor.getPostDeploymentProcessParam(application));
    } catch (ApplicationNotFoundException | InvalidProcessModelException | PrivilegeException e) {
      return ReturnDictionary.returnError(e.getMessage());
    }
  }

  @SuppressWarnings("unchecked")
  private Value<Dictionary> buildReturnMap(Long processModelId, String paramName) {
    // Keys and values are positional: processModelId pairs with the first value, narrowed to int
    // for the process model type, and paramName pairs with the string value.
    ImmutableDictionary returnDictionary = new ImmutableDictionary(
        new String[]{"processModelId", "paramName"},
        new Value[]{
            processModelId != null
                ? Type.PROCESS_MODEL.valueOf(processModelId.intValue())
                : Type.PROCESS_MODEL.nullValue(),
            Type.STRING.valueOf(paramName)}
    );
    return ReturnDictionary.returnSuccess(Type.MAP.valueOf(returnDictionary));
  }

}
