/*
 * Records which kind of user opened a deployment's details page for review by picking one of three
 * metric names. It returns false instead of throwing if the role check or the recording fails.
 */
package com.torneno.designdeployments.reactions;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.designdeployments.data.IsUserDeploymentReviewer;
import com.torneno.security.auth.SpringSecurityContextHelper;

public class DeploymentReviewMetricsReaction implements ReactionFunction {
    private final IsUserDeploymentReviewer isUserDeploymentReviewer;
    public DeploymentReviewMetricsReaction(IsUserDeploymentReviewer isUserDeploymentReviewer) {
        this.isUserDeploymentReviewer = isUserDeploymentReviewer;
    }

    @Override
    public String getKey() {
        return "dpl_deploymentReviewMetricsReaction";
    }

    @Override
    public Value activate(Value[] args) {

        // This check sits outside the try block, so whatever it raises is not turned into false.
        ParameterCountException.check(args, 0, 0);

        try {
            // System administrators are checked first, so one who is also a deployment reviewer is
            // counted only under reviewedBySysAdmin.
            if (SpringSecurityContextHelper.isCurrentUserSystemAdmin()) {
                ProductMetricsAggregatedDataCollector.recordData("appdesigner.deploymentsView.detailsPage.reviewedBySysAdmin");
            } else {
                if (isUserDeploymentReviewer.isCurrentUserDeploymentReviewer()) {
                    ProductMetricsAggregatedDataCollector.recordData("appdesigner.deploymentsView.detailsPage.reviewedByGroup");
                } else {
                    // Anyone who is neither a system administrator nor a deployment reviewer falls
                    // into the reviewedByAppAdmin bucket.
                    ProductMetricsAggregatedDataCollector.recordData("appdesigner.deploymentsView.detailsPage.reviewedByAppAdmin");
                }
            }
            return Value.TRUE;
        } catch (Exception e) {
            return Value.FALSE;
        }
    }
}
