/*
 * Reaction that sets or clears the post-deployment process model and parameter stored on an
 * application, then saves it. activate unpacks the application UUID, an optional process model id
 * and an optional parameter name. updateApplication loads the application with its role set,
 * writes the two settings, checks that the current user can administer it, and saves. The
 * exceptions named in activate's catch become an error dictionary; otherwise a success dictionary
 * holding TRUE is returned.
 */
package com.torneno.designdeployments.functions.postDeployment;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.applications.PostDeploymentProcessAccessor;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.applications.InvalidActionException;
import com.torneno.suiteapi.applications.InvalidApplicationException;
import com.torneno.suiteapi.applications.InvalidNavigationItemException;
import com.torneno.suiteapi.applications.UnavailableApplicationException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;

public class UpsertPostDeploymentProcessReaction implements ReactionFunction {

  private final ExtendedApplicationService extendedApplicationService;
  private final ProcessDesignService processDesignService;

  public UpsertPostDeploymentProcessReaction(ExtendedApplicationService extendedApplicationService, ProcessDesignService processDesignService) {
    this.extendedApplicationService = extendedApplicationService;
    this.processDesignService = processDesignService;
  }

  @Override
  public String getKey() {
    // The reaction identifies itself by this string key rather than by an expression Id.
    return "dpl_upsertPostDeploymentProcessReaction";
  }

  @Override
  public Value activate(Value[] args) {
    // Arguments are positional: application UUID, process model id, then parameter name. A null id
    // or name becomes Java null.
    String appUuid = args[0].toString();
    Long processModelId = !args[1].isNull() ? args[1].longValue() : null;
    String paramName = !args[2].isNull() ? args[2].toString() : null;
    try {
      return updateApplication(processModelId, paramName, appUuid);
      // Need to catch all of these because ReactionFunction does not declare individual exceptions in its signature
    } catch (ApplicationNotFoundException | InvalidProcessModelException | InvalidApplicationException |
             UnavailableApplicationException | InvalidNavigationItemException | InvalidActionException | InsufficientPrivilegesException e) {
      return ReturnDictionary.returnError(e.getMessage());
    }
  }

  private Value updateApplication(Long processModelId, String paramName, String appUuid)
      throws InsufficientPrivilegesException, InvalidProcessModelException, InvalidActionException,
      UnavailableApplicationException, InvalidApplicationException, ApplicationNotFoundException, InvalidNavigationItemException {
    Application application = extendedApplicationService.getApplicationWithRoleSet(appUuid);

    // A null process model id clears both settings, so the parameter name is dropped even if one
    // was passed. For example, args (uuid, null, "deployment") store null for both.
    if (processModelId != null) {
      // The stored value is the model's UUID, not the id passed in, so the id is resolved through
      // getProcessModel first.
      String processModelUuid = processDesignService.getProcessModel(processModelId).getUuid();
      PostDeploymentProcessAccessor.setPostDeploymentProcess(application, processModelUuid);
      PostDeploymentProcessAccessor.setPostDeploymentProcessParam(application, paramName);
    } else {
      PostDeploymentProcessAccessor.setPostDeploymentProcess(application, null);
      PostDeploymentProcessAccessor.setPostDeploymentProcessParam(application, null);
    }
    // Settings are written to the in-memory application before the privilege check, but save is
    // reached only if canAdministrate returns true. Otherwise InsufficientPrivilegesException ends
    // the call, and activate turns it into an error dictionary.
    String currentUsername = getCurrentUsername();
    if (!canAdministrate(application, currentUsername)) {
      throw new InsufficientPrivilegesException(currentUsername, application, ErrorCode.APPLICATION_INSUFFICIENT_PRIVILEGES);
    }
    extendedApplicationService.save(application);

    return ReturnDictionary.returnSuccess(Value.TRUE);
  }

  /**
   * Reads the username from SpringSecurityContextHelper; canAdministrate compares it against the
   * built-in admin name.
   */
  String getCurrentUsername() {
    return SpringSecurityContextHelper.getCurrentUsername();
  }

  private Boolean canAdministrate(Application application, String currentUsername) throws PrivilegeException {
    // Fails fast when running as the built-in admin user, since the role set check below would not be meaningful then
    if ("Administrator".equals(currentUsername)) {
      throw new PrivilegeException(
          "WARNING TO DEV: If we introduce runAsAdmin, then we must FIRST make sure that the user performing the upsert" +
              " is an admin of the application. If you move that check before the runAsAdmin block, then this exception can be removed."
      );
    }
    // For any other user, the answer comes from the role set loaded with the application by
    // getApplicationWithRoleSet.
    return application.getRoleSet().getCanAdministrate();
  }

}
