/*
 * Converts a Deployment.Status to and from a plain string under tag "DS2_1", for version 2.1
 * USER_FRIENDLY_STATUS messages. Null maps to null in both directions.
 */
package com.torneno.designdeployments.messaging.transit.v2_1;

import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.Deployment;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class DeploymentUserFriendlyStatusV2v1Handler implements DeploymentVersionedHandler<Deployment.Status, String> {
  private static final String DS_V2_1_TAG = "DS2_1";

  @Override
  public String getTag() {
    return DS_V2_1_TAG;
  }

  @Override
  public Class<?> getHandledClass() {
    return Deployment.Status.class;
  }

  @Override
  public double getVersion() {
    return V2_1;
  }

  @Override
  public Deployment.Status fromRep(String s) {
    // A non-null string that valueOf does not recognise throws here. A round trip works only while
    // the toString output from rep is a form valueOf accepts.
    return s == null? null : Deployment.Status.valueOf(s);
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(
      DeploymentMessageType.USER_FRIENDLY_STATUS
    );
  }

  @Override
  public String tag(Deployment.Status status) {
    return DS_V2_1_TAG;
  }

  @Override
  public String rep(Deployment.Status status) {
    return status == null? null : status.toString();
  }
}
