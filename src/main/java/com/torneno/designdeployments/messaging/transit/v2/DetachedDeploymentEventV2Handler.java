/*
 * Converts a DeploymentEvent to and from a four-element positional list tagged "DE2", used only
 * for version 2 STATUS messages. rep writes name, status, timestamp and error code in the order
 * set by the index constants. fromRep reads them back from those same positions, so the two
 * methods must change together.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Writes a deployment event as a list of its name, status, timestamp and error code.
 */
public class DetachedDeploymentEventV2Handler implements DeploymentVersionedHandler<DeploymentEvent, List> {
  private static final String EVENT_TAG = "DE2";
  private static final int NAME_INDEX = 0;
  private static final int STATUS_INDEX = 1;
  private static final int TIMESTAMP_INDEX = 2;
  private static final int ERROR_CODE_INDEX = 3;

  public String getTag() {
    return EVENT_TAG;
  }

  public Class getHandledClass() {
    return DeploymentEvent.class;
  }

  public double getVersion() {
    return V2;
  }

  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.STATUS);
  }

  @Override
  public DeploymentEvent fromRep(List rep) {
    // The builder yields a bare event, and each field the list carries is then set on it. Any
    // other field keeps whatever the builder gave it.
    DeploymentEvent deploymentEvent = new DeploymentEvent.DeploymentEventBuilder().build();
    // valueOf throws IllegalArgumentException for a name the enum lacks and NullPointerException
    // for a null entry.
    deploymentEvent.setName(DeploymentEvent.EventName.valueOf((String) rep.get(NAME_INDEX)));
    deploymentEvent.setStatus(DeploymentEvent.EventStatus.valueOf((String) rep.get(STATUS_INDEX)));
    deploymentEvent.setTimestamp((Long) rep.get(TIMESTAMP_INDEX));
    deploymentEvent.setErrorCode((String) rep.get(ERROR_CODE_INDEX));

    return deploymentEvent;
  }

  @Override
  public String tag(DeploymentEvent deploymentEvent) {
    return EVENT_TAG;
  }

  @Override
  public List rep(DeploymentEvent deploymentEvent) {
    List deploymentEventRep = new ArrayList();
    deploymentEventRep.add(deploymentEvent.getName().name());
    deploymentEventRep.add(deploymentEvent.getStatus().name());
    deploymentEventRep.add(deploymentEvent.getTimestamp());
    // The error code may be null. It is stored as a null element and read back as null.
    deploymentEventRep.add(deploymentEvent.getErrorCode());

    return deploymentEventRep;
  }
}
