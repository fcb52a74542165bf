/*
 * Immutable result of one review attempt: the REVIEWED event that now stands for the deployment,
 * plus whether this call's review decision was actually applied.
 */
package com.torneno.designdeployments.actions.reviewed;

import com.torneno.designdeployments.persistence.DeploymentEvent;

public class DeploymentReviewSummary {

  private final DeploymentEvent reviewedEvent;
  private final boolean isCurrentReviewAccepted;

  DeploymentReviewSummary(DeploymentEvent reviewedEvent, boolean isCurrentReviewAccepted) {
    this.reviewedEvent = reviewedEvent;
    this.isCurrentReviewAccepted = isCurrentReviewAccepted;
  }

  public DeploymentEvent getReviewedEvent() {
    return reviewedEvent;
  }

  public boolean isCurrentReviewAccepted() {
    return isCurrentReviewAccepted;
  }

}
