/*
 * Converts a deployment status-with-details event to an eight-slot positional list for transit,
 * and back. rep writes the fields in the order fixed by the index constants, and fromRep reads the
 * same slots, so the constants and both methods must change together. On decode the deployment is
 * not taken from the message: fromRep looks it up by UUID through DeploymentService. Only the
 * STATUS_WITH_DETAILS message type is supported, and getTag and tag return the same tag for every
 * event.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.applications.ImportDetails;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.service.DeploymentService;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeploymentEventWithDetailsV2Handler implements DeploymentVersionedHandler<DeploymentEvent, List> {

  /**
   * Tag returned by both getTag and tag, marking lists in this eight-slot layout.
   */
  private static final String EVENT_WITH_DETAILS_TAG = "DED2";

  /**
   * Slot positions in the list. rep adds values in exactly this order, so reordering one side
   * without the other shifts every later field.
   */
  private static final int DEPLOYMENT_UUID_INDEX = 0;
  private static final int EVENT_NAME_INDEX = 1;
  private static final int EVENT_STATUS_INDEX = 2;
  private static final int ERROR_CODE_INDEX = 3;
  private static final int DESCRIPTION_INDEX = 4;
  private static final int TIMESTAMP_INDEX = 5;
  private static final int IMPORT_DETAILS_INDEX = 6;
  private static final int EVENT_PERFORMER_UUID_INDEX = 7;

  private final DeploymentService deploymentService;

  public DeploymentEventWithDetailsV2Handler(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  @Override
  public String getTag() {
    return EVENT_WITH_DETAILS_TAG;
  }

  @Override
  public Class getHandledClass() {
    return DeploymentEvent.class;
  }

  @Override
  public double getVersion() {
    return V2;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.STATUS_WITH_DETAILS);
  }

  @Override
  public DeploymentEvent fromRep(List list) {
    // Builds DeploymentEvent
    DeploymentEvent deploymentEvent = new DeploymentEvent.DeploymentEventBuilder().build();
    // The event gets the persisted Deployment that the service returns for this UUID, not a copy
    // carried on the wire; whatever get returns for an unknown UUID is set as it is.
    Deployment deployment = deploymentService.get((String) list.get(DEPLOYMENT_UUID_INDEX));
    deploymentEvent.setDeployment(deployment);
    // Name and status travel as enum constant names, because rep writes name(). valueOf throws on
    // a null or unknown name.
    deploymentEvent.setName(DeploymentEvent.EventName.valueOf((String) list.get(EVENT_NAME_INDEX)));
    deploymentEvent.setStatus(DeploymentEvent.EventStatus.valueOf((String) list.get(EVENT_STATUS_INDEX)));
    // Optional slots: a null leaves the builder's default untouched, so the nulls that rep writes
    // round-trip.
    if (list.get(ERROR_CODE_INDEX) != null) {
      deploymentEvent.setErrorCode((String) list.get(ERROR_CODE_INDEX));
    }
    if (list.get(DESCRIPTION_INDEX) != null) {
      deploymentEvent.setDescription((String) list.get(DESCRIPTION_INDEX));
    }
    // The timestamp must arrive as a Long; any other boxed type in this slot throws
    // ClassCastException.
    deploymentEvent.setTimestamp((Long) list.get(TIMESTAMP_INDEX));
    if (list.get(IMPORT_DETAILS_INDEX) != null) {
      deploymentEvent.setImportDetails((ImportDetails) list.get(IMPORT_DETAILS_INDEX));
    }
    if (list.get(EVENT_PERFORMER_UUID_INDEX) != null) {
      deploymentEvent.setEventPerformerUuid((String) list.get(EVENT_PERFORMER_UUID_INDEX));
    }
    return deploymentEvent;
  }

  @Override
  public String tag(DeploymentEvent deploymentEvent) {
    return EVENT_WITH_DETAILS_TAG;
  }

  @Override
  public List rep(DeploymentEvent deploymentEvent) {
    List list = new ArrayList();
    // A deployment is required here. Null optional fields are still added as nulls, so every later
    // slot keeps its index.
    list.add(deploymentEvent.getDeployment().getUuid());
    list.add(deploymentEvent.getName().name());
    list.add(deploymentEvent.getStatus().name());
    list.add(deploymentEvent.getErrorCode());
    list.add(deploymentEvent.getDescription());
    list.add(deploymentEvent.getTimestamp());
    list.add(deploymentEvent.getImportDetails());
    list.add(deploymentEvent.getEventPerformerUuid());
    return list;
  }
}
