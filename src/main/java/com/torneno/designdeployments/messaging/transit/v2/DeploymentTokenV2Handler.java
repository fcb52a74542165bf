/*
 * Converts a DeploymentMessageToken to a five-element list and back for TOKEN messages: deployment
 * UUID, name, event name, version id and handler id name. Decoding accepts shorter lists,
 * defaulting a missing version to 1 and a missing handler id to NONE_HANDLER_ID.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public class DeploymentTokenV2Handler implements DeploymentVersionedHandler<DeploymentMessageToken, List> {

  private static final String DEPLOYMENT_TOKEN_V2_TAG = "DTK2";
  private static final int UUID_INDEX = 0;
  private static final int NAME_INDEX = 1;
  private static final int EVENT_NAME_INDEX = 2;
  private static final int EVENT_VERSION_INDEX = 3;
  private static final int HANDLER_ID_INDEX = 4;

  @Override
  public String getTag() {
    return DEPLOYMENT_TOKEN_V2_TAG;
  }

  @Override
  public Class getHandledClass() {
    return DeploymentMessageToken.class;
  }

  @Override
  public double getVersion() {
    return V2;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.TOKEN);
  }

  @Override
  public DeploymentMessageToken fromRep(List rep) {
    // These defaults apply to a three-element list. The handler id is read only when the version
    // is present, so a four-element list reads its version and keeps NONE_HANDLER_ID.
    Long longVersionId = 1L;
    DeploymentHandlerType handlerIdType = DeploymentHandlerType.NONE_HANDLER_ID;
    if (rep.size() > EVENT_VERSION_INDEX) {
      // The version arrives as a Long and is narrowed with intValue, so values outside the int
      // range wrap.
      longVersionId = (Long) rep.get(EVENT_VERSION_INDEX);
      if (rep.size() > HANDLER_ID_INDEX) {
        handlerIdType = DeploymentHandlerType.valueOf((String) rep.get(HANDLER_ID_INDEX));
      }
    }
    return new DeploymentMessageToken(
        (String) rep.get(UUID_INDEX),
        (String) rep.get(NAME_INDEX),
        (String) rep.get(EVENT_NAME_INDEX),
        longVersionId.intValue(),
        handlerIdType);
  }

  @Override
  public String tag(DeploymentMessageToken deploymentToken) {
    return DEPLOYMENT_TOKEN_V2_TAG;
  }

  @Override
  public List rep(DeploymentMessageToken deploymentToken) {
    // ImmutableList.of rejects nulls, so every token field must be set, including handlerId, whose
    // name is what fromRep passes to valueOf.
    return ImmutableList.of(
        deploymentToken.deploymentUuid,
        deploymentToken.deploymentName,
        deploymentToken.deploymentEventName,
        deploymentToken.deploymentVersionId,
        deploymentToken.handlerId.name());
  }
}
