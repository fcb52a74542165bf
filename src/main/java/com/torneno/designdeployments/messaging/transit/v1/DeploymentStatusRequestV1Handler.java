/*
 * Versioned Transit handler, tag DS1, for deployment status requests in status-with-details
 * messages. A request is written as a two-element list of the deployment event and a
 * DeploymentFile wrapping the deployment log document id. Both elements are tagged values decoded
 * by their own handlers, so fromRep receives an already built event and a file whose document was
 * created locally.
 */
package com.torneno.designdeployments.messaging.transit.v1;

import com.torneno.designdeployments.messaging.DeploymentStatusRequest;
import com.torneno.designdeployments.messaging.transit.DeploymentFile;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public class DeploymentStatusRequestV1Handler implements DeploymentVersionedHandler<DeploymentStatusRequest, List> {

  private static final String DEPLOYMENT_STATUS_REQUEST_V1_TAG = "DS1";
  private static final int EVENT_INDEX = 0;
  private static final int DEPLOYMENT_LOG_INDEX = 1;

  @Override
  public String getTag() {
    return DEPLOYMENT_STATUS_REQUEST_V1_TAG;
  }

  @Override
  public Class getHandledClass() {
    return DeploymentStatusRequest.class;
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
  public DeploymentStatusRequest fromRep(List rep) {
    // Only the document id of the decoded log file is kept; its encrypted flag is dropped.
    return new DeploymentStatusRequest((DeploymentEvent) rep.get(EVENT_INDEX), ((DeploymentFile) rep.get(DEPLOYMENT_LOG_INDEX)).getDocId());
  }

  @Override
  public String tag(DeploymentStatusRequest statusRequest) {
    return DEPLOYMENT_STATUS_REQUEST_V1_TAG;
  }

  @Override
  public List rep(DeploymentStatusRequest statusRequest) {
    // The log is always sent with encrypted set to false.
    DeploymentFile deploymentLog = new DeploymentFile(statusRequest.getDeploymentLogId(), false);
    return ImmutableList.of(statusRequest.getDeploymentEvent(), deploymentLog);
  }
}
