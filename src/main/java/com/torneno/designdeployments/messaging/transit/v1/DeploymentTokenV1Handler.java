/*
 * Versioned Transit handler, tag DTK1, for deployment message tokens. A token travels as its
 * deployment UUID, deployment name and event name, and fromRep passes the integer 1 as the fourth
 * constructor argument, which rep does not send.
 */
package com.torneno.designdeployments.messaging.transit.v1;

import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public class DeploymentTokenV1Handler implements DeploymentVersionedHandler<DeploymentMessageToken, List> {

  private static final String DEPLOYMENT_TOKEN_V1_TAG = "DTK1";
  /**
   * Positions in the three-element list read by fromRep; rep writes the fields in the same order.
   */
  private static final int UUID_INDEX = 0;
  private static final int NAME_INDEX = 1;
  private static final int EVENT_NAME_INDEX = 2;

  @Override
  public String getTag() {
    return DEPLOYMENT_TOKEN_V1_TAG;
  }

  @Override
  public Class getHandledClass() {
    return DeploymentMessageToken.class;
  }

  @Override
  public double getVersion() {
    return V1;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.TOKEN);
  }

  @Override
  public DeploymentMessageToken fromRep(List rep) {
    return new DeploymentMessageToken((String) rep.get(UUID_INDEX), (String) rep.get(NAME_INDEX), (String) rep.get(EVENT_NAME_INDEX), 1);
  }

  @Override
  public String tag(DeploymentMessageToken deploymentToken) {
    return DEPLOYMENT_TOKEN_V1_TAG;
  }

  @Override
  public List rep(DeploymentMessageToken deploymentToken) {
    // Reads the token's public fields directly; ImmutableList.of throws on a null element, so all
    // three fields must be set.
    return ImmutableList.of(deploymentToken.deploymentUuid, deploymentToken.deploymentName, deploymentToken.deploymentEventName);
  }
}
