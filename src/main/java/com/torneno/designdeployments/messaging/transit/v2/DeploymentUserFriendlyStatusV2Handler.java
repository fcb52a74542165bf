/*
 * Translates a deployment status to and from its constant name string for USER_FRIENDLY_STATUS
 * messages, passing null through as null in both directions. On encode, reverted statuses are
 * downgraded to FAILED by getV2SupportedDeploymentStatus before being named.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.Deployment;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class DeploymentUserFriendlyStatusV2Handler implements DeploymentVersionedHandler<Deployment.Status, String> {

  private static final String DS_V2_TAG = "DS2";

  @Override
  public String getTag() {
    return DS_V2_TAG;
  }

  @Override
  public Class getHandledClass() {
    return Deployment.Status.class;
  }

  @Override
  public double getVersion() {
    return V2;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.USER_FRIENDLY_STATUS);
  }

  @Override
  public Deployment.Status fromRep(String status) {
    // Uses valueOf, so an unknown name throws IllegalArgumentException.
    return (status == null) ? null : Deployment.Status.valueOf(status);
  }

  @Override
  public String tag(Deployment.Status status) {
    return DS_V2_TAG;
  }

  @Override
  public String rep(Deployment.Status status) {
    return (status == null) ? null : getV2SupportedDeploymentStatus(status);
  }

  /** Maps reverted statuses to FAILED, which V2 understands */
  public static String getV2SupportedDeploymentStatus(Deployment.Status status) {
    // For example, REVERTED_WITH_ERRORS becomes FAILED, while any other status, FAILED included,
    // passes through unchanged. A null status would throw at toString, which is why rep checks for
    // null first.
    if (status == Deployment.Status.REVERTED
        || status == Deployment.Status.REVERTED_WITH_ERRORS) {
      status = Deployment.Status.FAILED;
    }

    return status.toString();
  }
}
