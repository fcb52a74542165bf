/*
 * Expression function that tells the effective user of the evaluation context whether any incoming
 * deployment is waiting for review. eval passes the username to getStatus, which looks it up in
 * the injected cache; a hit returns the stored Boolean, and a miss goes to handleCacheMiss, which
 * computes the answer and stores it under the same key. The computation returns false when the
 * current user cannot review deployments or the group check throws InvalidGroupException, and
 * otherwise queries deployment history and tests the total count.
 */
package com.torneno.designdeployments.functions.api;

import com.torneno.cache.Cache;
import com.torneno.common.query.Criteria;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.service.DeploymentHistoryService;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.paging.PagingInfo;

/**
 * sys!dpl_api_areDeploymentsPendingReview()
 * <p>
 * Returns whether the requesting user has deployments pending review, cached per user.
 */
public class AreDeploymentsPendingReview extends Function {

  private static final long serialVersionUID = 1L;
  public static final String DEPLOYMENTS_PENDING_REVIEW_CACHE_KEY = "appian/cache/jcs-deploymentsPendingReviewCache-config.ccf";

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_api_areDeploymentsPendingReview");

  private final Cache deploymentsPendingCache;
  /**
   * Both collaborators are transient, so Java serialization of this function leaves them out,
   * unlike the cache field.
   */
  private final transient IsUserDeploymentReviewer isUserDeploymentReviewer;
  private final transient DeploymentHistoryService deploymentHistoryService;

  public AreDeploymentsPendingReview(Cache deploymentsPendingCache, IsUserDeploymentReviewer isUserDeploymentReviewer,
      DeploymentHistoryService deploymentHistoryService) {
    this.deploymentsPendingCache = deploymentsPendingCache;
    this.isUserDeploymentReviewer = isUserDeploymentReviewer;
    this.deploymentHistoryService = deploymentHistoryService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 0, 0);

    String username = context.getEffectiveUsername();

    return getStatus(username) ? Value.TRUE : Value.FALSE;
  }

  Boolean getStatus(String username) {
    final Cache deploymentsPendingReviewCache = deploymentsPendingCache;
    Object cachedObj = deploymentsPendingReviewCache.get(username);

    // A false answer is stored as Boolean.FALSE, which is non-null, so negative answers are also
    // served from the cache; only an absent entry causes a query.
    if (cachedObj != null) {
      return (Boolean) cachedObj;
    }

    return handleCacheMiss(deploymentsPendingReviewCache, username);
  }

  Boolean handleCacheMiss(Cache deploymentsPendingReviewCache, String username) {
    Boolean result = areDeploymentsPendingReview(username);
    // Every outcome, including false for non-reviewers, is stored under the username, so a later
    // change in review rights or pending deployments is seen only after this entry is gone.
    deploymentsPendingReviewCache.fastPut(username, result);

    return result;
  }

  private Boolean areDeploymentsPendingReview(String username) {
    // Incoming deployments waiting for review count only for a user who may review deployments.
    try {
      if (!isUserDeploymentReviewer.canCurrentUserReviewDeployments()) {
        return Boolean.FALSE;
      }
    } catch (InvalidGroupException e) {
      return Boolean.FALSE;
    }
    // Matches rows whose status is PENDING_REVIEW and whose type starts with "INCOMING", so any
    // type with that prefix counts.
    Criteria pendingIncoming = Criteria.and(Criteria.filter("status", Criteria.Operator.EQUALS, Deployment.Status.PENDING_REVIEW),
        Criteria.filter("type", Criteria.Operator.STARTS_WITH, "INCOMING"));
    // Only getTotalCount is read, so a single row is requested; a count of 1 or more gives true
    // and 0 gives false.
    return deploymentHistoryService.queryDeploymentHistory(pendingIncoming, new PagingInfo(0, 1), null, false, false).getTotalCount() > 0;
  }
}
