package com.torneno.designdeployments.functions.api;

import com.torneno.cache.Cache;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Value;

/**
 * sys!dpl_api_areDeploymentsPendingReview()
 * <p>
 * Returns whether the requesting user has deployments pending review, cached per user.
 */
public class AreDeploymentsPendingReview extends Function {

  private static final long serialVersionUID = 1L;
  /**
   * Despite the name, this is the path of the cache configuration file, not a key stored in the
   * cache.
   */
  public static final String DEPLOYMENTS_PENDING_REVIEW_CACHE_KEY = "appian/cache/jcs-deploymentsPendingReviewCache-config.ccf";

  public static final Id FN_ID = new Id(Domain.SYS, "dpl_api_areDeploymentsPendingReview");

  private final Cache deploymentsPendingCache;

  public AreDeploymentsPendingReview(Cache deploymentsPendingCache) {
    this.deploymentsPendingCache = deploymentsPendingCache;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    // Takes exactly zero arguments; any argument fails the check.
    check(value, 0, 0);

    // Uses the effective user, so results are cached per effective username.
    String username = context.getEffectiveUsername();

    return getStatus(username) ? Value.TRUE : Value.FALSE;
  }

  Boolean getStatus(String username) {
    final Cache deploymentsPendingReviewCache = deploymentsPendingCache;
    // A cached false is still a non-null Boolean, so both true and false results are served from
    // the cache.
    Object cachedObj = deploymentsPendingReviewCache.get(username);

    if (cachedObj != null) {
      return (Boolean) cachedObj;
    }

    // On a miss the value is computed and stored, so later calls for the same user skip the
    // lookup.
    return handleCacheMiss(deploymentsPendingReviewCache, username);
  }

  Boolean handleCacheMiss(Cache deploymentsPendingReviewCache, String username) {
    Boolean result = areDeploymentsPendingReview(username);
    // Stores without waiting for other cache nodes; a concurrent miss for the same user may
    // compute the value twice, which gives the same answer.
    deploymentsPendingReviewCache.fastPut(username, result);

    return result;
  }

  private Boolean areDeploymentsPendingReview(String username) {
    // Always reports that no deployments are pending review
    return Boolean.FALSE;
  }
}
