/*
 * Records a reviewer's approve or reject decision on a deployment and reports the outcome as a
 * return dictionary. eval first checks that the calling user holds the editor role on the
 * deployment and captures that user's uuid. It then runs the review as admin: it loads the
 * deployment, resolves the REVIEWED event action from the pipeline resolver, and executes the
 * review. The resulting event becomes either an error result or a success dictionary with status,
 * description and acceptance flag.
 */
package com.torneno.designdeployments.functions.tab.details;

import com.torneno.core.Constants;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.actions.DeploymentPipelineResolverImpl;
import com.torneno.designdeployments.actions.reviewed.DeploymentReviewSummary;
import com.torneno.designdeployments.actions.reviewed.DeploymentReviewedEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.service.DeploymentServiceSecurity;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class ReviewDeploymentFunction extends Function {

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_tab_details_reviewDeployment");
  private static final long serialVersionUID = 1L;
  private static final String[] KEYWORDS = { "deploymentId", "comments", "approved" };
  /**
   * Keys of the success dictionary, in the same order as the values built in
   * buildReturnDictionary.
   */
  private static final String[] returnOnSuccessReviewKeys = {
      "status",
      "comments",
      "isCurrentReviewAccepted"
  };

  private final transient DeploymentManager deploymentManager;
  private final transient DeploymentPipelineResolverImpl deploymentPipelineResolver;

  public ReviewDeploymentFunction(DeploymentManager deploymentManager, DeploymentPipelineResolverImpl deploymentPipelineResolver) {
    setKeywords(KEYWORDS);
    this.deploymentManager = deploymentManager;
    this.deploymentPipelineResolver = deploymentPipelineResolver;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 3, 3);
    Long deploymentId = value[0].longValue();
    String comments = value[1].toString();
    boolean isApproved = value[2].booleanValue();
    // The privilege check runs before the admin block, so it is made against the calling user; a
    // denial surfaces as an AppianRuntimeException with the review-specific error code.
    checkSufficientPrivileges(deploymentId);

    // The uuid is read here, outside runAsAdmin, and handed into the admin block as the reviewing
    // user.
    String reviewingUserUUID = SpringSecurityContextHelper.getCurrentUserUuid();
    return completeDeploymentReview(deploymentId, isApproved, comments, reviewingUserUUID);
  }

  void checkSufficientPrivileges(Long deploymentId) {
    try {
      deploymentManager.getDeploymentService().checkSufficientPrivileges(deploymentId, DeploymentServiceSecurity.Role.EDITOR);
    } catch (InsufficientPrivilegesException e) {
      throw new AppianRuntimeException(ErrorCode.DESIGN_DEPLOYMENT_REVIEW_INSUFFICIENT_PRIVILEGES);
    }
  }

  private Value completeDeploymentReview(
      Long deploymentId,
      boolean isApproved,
      String comments,
      String reviewingUserUuid) {
    return SpringSecurityContextHelper.runAsAdmin(() -> {
      Deployment reviewedDeployment = deploymentManager.getDeploymentService().get(deploymentId);
      // true maps to SUCCESSFUL and false to REJECTED.
      DeploymentEvent.EventStatus approvalStatus = (isApproved) ? DeploymentEvent.EventStatus.SUCCESSFUL : DeploymentEvent.EventStatus.REJECTED;
      // The cast relies on the resolver returning a DeploymentReviewedEventAction for the REVIEWED
      // event; any other action type throws ClassCastException.
      DeploymentReviewedEventAction deploymentReviewedEventAction = (DeploymentReviewedEventAction)deploymentPipelineResolver
          .getDeploymentEventAction(reviewedDeployment, DeploymentEvent.EventName.REVIEWED);
      DeploymentReviewSummary deploymentReviewSummary = deploymentReviewedEventAction
          .executeReview(reviewedDeployment, approvalStatus, comments, reviewingUserUuid);
      return buildReturnDictionary(deploymentReviewSummary.getReviewedEvent(), deploymentReviewSummary.isCurrentReviewAccepted());
    });
  }

  private Value buildReturnDictionary(DeploymentEvent reviewedEvent, boolean isCurrentReviewAccepted) {
    // A FAILED event yields an error result whose message is the event description or, when that
    // is null, its error code.
    if (reviewedEvent.getStatus() == DeploymentEvent.EventStatus.FAILED) {
      String errorMessage = reviewedEvent.getDescription();
      if (errorMessage == null) {
        errorMessage = reviewedEvent.getErrorCode();
      }
      return ReturnDictionary.returnError(errorMessage);
    }
    // The comments entry carries the event description, not the raw input comments; the flag is
    // built from the platform's boolean constants.
    Value[] returnValues = {
        Type.STRING.valueOf(reviewedEvent.getStatus().name()),
        Type.STRING.valueOf(reviewedEvent.getDescription()),
        Type.BOOLEAN.valueOf(isCurrentReviewAccepted ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE)
    };

    return ReturnDictionary.returnSuccess(Type.DICTIONARY.valueOf(new Dictionary(returnOnSuccessReviewKeys, returnValues)));
  }

}
