/*
 * Versioned Transit handler, tag DED1, for deployment events in status-with-details messages. rep
 * writes a seven-element list of deployment UUID, event name, event status, error code,
 * description, timestamp and import details, with name and status produced by the detached event
 * handler's V1 helpers. fromRep reverses this: it looks the deployment up by UUID through the
 * injected DeploymentService, parses name and status with valueOf, and leaves error code,
 * description and import details unset when their slots are null.
 */
package com.torneno.designdeployments.messaging.transit.v1;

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

public class DeploymentEventWithDetailsV1Handler implements DeploymentVersionedHandler<DeploymentEvent, List> {

  private static final String EVENT_WITH_DETAILS_TAG = "DED1";
  /**
   * List positions shared by rep and fromRep; reordering them changes the layout both methods rely
   * on.
   */
  private static final int DEPLOYMENT_UUID_INDEX = 0;
  private static final int EVENT_NAME_INDEX = 1;
  private static final int EVENT_STATUS_INDEX = 2;
  private static final int ERROR_CODE_INDEX = 3;
  private static final int DESCRIPTION_INDEX = 4;
  private static final int TIMESTAMP_INDEX = 5;
  private static final int IMPORT_DETAILS_INDEX = 6;

  /**
   * Used only when reading, to resolve the deployment UUID to a Deployment.
   */
  private final DeploymentService deploymentService;

  public DeploymentEventWithDetailsV1Handler(DeploymentService deploymentService) {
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
    return V1;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.STATUS_WITH_DETAILS);
  }

  @Override
  public DeploymentEvent fromRep(List rep) {
    // Starts from an empty built event and fills it through setters.
    DeploymentEvent event = new DeploymentEvent.DeploymentEventBuilder().build();

    String deploymentUuid = (String) rep.get(DEPLOYMENT_UUID_INDEX);
    // Whatever the service returns for the UUID is set as is; nothing here checks for a missing
    // deployment.
    Deployment deployment = deploymentService.get(deploymentUuid);
    event.setDeployment(deployment);

    String eventName = (String) rep.get(EVENT_NAME_INDEX);
    // valueOf throws IllegalArgumentException if the received name is not a constant of the local
    // enum, and NullPointerException if it is null; the status below behaves the same way.
    event.setName(DeploymentEvent.EventName.valueOf(eventName));

    String eventStatus = (String) rep.get(EVENT_STATUS_INDEX);
    event.setStatus(DeploymentEvent.EventStatus.valueOf(eventStatus));

    // Optional fields are only set when present, so a null slot keeps whatever the builder left in
    // place.
    if (rep.get(ERROR_CODE_INDEX) != null) {
      String errorCode = (String) rep.get(ERROR_CODE_INDEX);
      event.setErrorCode(errorCode);
    }

    if (rep.get(DESCRIPTION_INDEX) != null) {
      String description = (String) rep.get(DESCRIPTION_INDEX);
      event.setDescription(description);
    }

    // The timestamp is cast to Long and passed on, including when it is null.
    Long timestamp = (Long) rep.get(TIMESTAMP_INDEX);
    event.setTimestamp(timestamp);

    if (rep.get(IMPORT_DETAILS_INDEX) != null) {
      ImportDetails importDetails = (ImportDetails) rep.get(IMPORT_DETAILS_INDEX);
      event.setImportDetails(importDetails);
    }
    return event;
  }

  @Override
  public String tag(DeploymentEvent deploymentEvent) {
    return EVENT_WITH_DETAILS_TAG;
  }

  @Override
  public List rep(DeploymentEvent deploymentEvent) {
    List deploymentEventRep = new ArrayList();

    deploymentEventRep.add(deploymentEvent.getDeployment().getUuid());
    // Name and status are written as the strings returned by the detached event handler's helpers;
    // fromRep expects strings it can pass to valueOf.
    deploymentEventRep.add(DetachedDeploymentEventV1Handler.getV1SupportedEventName(deploymentEvent));
    deploymentEventRep.add(DetachedDeploymentEventV1Handler.getV1SupportedEventStatus(deploymentEvent));
    // A null error code, description or import details is still added as a null element, so the
    // later indexes stay fixed.
    deploymentEventRep.add(deploymentEvent.getErrorCode());
    deploymentEventRep.add(deploymentEvent.getDescription());
    deploymentEventRep.add(deploymentEvent.getTimestamp());
    // Import details is added as an object, so it is encoded by whichever handler is registered
    // for its type.
    deploymentEventRep.add(deploymentEvent.getImportDetails());

    return deploymentEventRep;
  }
}
