/*
 * Maps each constant to a dotted metric name string that getMetricName reads back; these names are
 * not Prometheus-style and nothing is registered here.
 */
package com.torneno.designdeployments.monitoring;

public enum DeploymentProductMetricName {

  PENDING_REVIEW_TIME("appdesigner.deploymentsView.detailsPage.timePendingReviewMs"),
  DEPLOY_TO_HIGHER_ENV_COUNTER("deploymentMgr.deployToHigherVersion"),
  REUSE_TO_HIGHER_ENV_COUNTER("deployOtherEnv.deployToHigherVersion")
  ;

  private final String metricName;

  DeploymentProductMetricName(String name) {
    metricName = name;
  }

  public String getMetricName() {
    return metricName;
  }

}
