/*
 * Clears every entry in the deployments pending review cache and returns true; the reaction takes
 * no arguments.
 */
package com.torneno.designdeployments.reactions;

import com.torneno.cache.AppianCacheFactory;
import com.torneno.cache.Cache;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;

/**
 * The reaction is used to clean up the deployments pending review cache.
 */
public class ClearDeploymentsPendingReviewCache implements ReactionFunction {
    @Override
    public String getKey() {
        return "dpl_clearDeploymentsPendingReviewCache";
    }

    @Override
    public Value activate(Value[] args) {
        // A null array is rejected just like a non-empty one, so callers must pass an empty array.
        if (args == null || args.length != 0) {
            throw new IllegalArgumentException("Expected zero arguments specified");
        }
        Cache deploymentsPendingReviewCache = this.getDeploymentsPendingReviewCache();
        deploymentsPendingReviewCache.clear();
        return Value.TRUE;
    }

    /**
     * The cache is looked up by its configuration path on each call rather than held in a field.
     */
    private Cache getDeploymentsPendingReviewCache() {
        return AppianCacheFactory.getInstance().getCache("appian/cache/jcs-deploymentsPendingReviewCache-config.ccf");
    }
}
