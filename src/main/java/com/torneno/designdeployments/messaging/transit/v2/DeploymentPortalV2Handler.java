/*
 * Converts a deployment portal to a five-slot list and back for STATUS_WITH_DETAILS messages:
 * deployment UUID, portal UUID, display name, full URL and status index. On decode the owning
 * Deployment is fetched through DeploymentService by UUID rather than carried in the message. The
 * status travels as its numeric index and is mapped back to a DeploymentPortalStatus by value.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.persistence.DeploymentPortalStatus;
import com.torneno.designdeployments.service.DeploymentService;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeploymentPortalV2Handler implements DeploymentVersionedHandler<DeploymentPortal, List<?>> {

  private static final String DEPLOYMENT_PORTAL_V2_TAG = "DPI2";
  private static final int DEPLOYMENT_UUID_INDEX = 0;
  private static final int PORTAL_UUID_INDEX = 1;
  private static final int DISPLAY_NAME_INDEX = 2;
  private static final int FULL_URL_INDEX = 3;
  /**
   * Slot holding the portal status as its numeric index.
   */
  private static final int DEPLOYMENT_PORTAL_STATUS_BYTE_INDEX = 4;

  private final DeploymentService deploymentService;

  public DeploymentPortalV2Handler(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  @Override
  public String getTag() {
    return DEPLOYMENT_PORTAL_V2_TAG;
  }

  @Override
  public String tag(DeploymentPortal deploymentPortal) {
    return DEPLOYMENT_PORTAL_V2_TAG;
  }

  @Override
  public Class<?> getHandledClass() {
    return DeploymentPortal.class;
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
  public DeploymentPortal fromRep(List<?> rep) {
    // Builds DeploymentPortal
    DeploymentPortal deploymentPortal = new DeploymentPortal.DeploymentPortalBuilder().build();
    // Resolves the owning deployment from its UUID, and the portal points at whatever the service
    // returns.
    Deployment deployment = deploymentService.get((String) rep.get(DEPLOYMENT_UUID_INDEX));
    deploymentPortal.setDeployment(deployment);
    deploymentPortal.setPortalUuid((String) rep.get(PORTAL_UUID_INDEX));
    deploymentPortal.setDisplayName((String) rep.get(DISPLAY_NAME_INDEX));
    // A null URL leaves the builder's default, while the UUID and display name are set even when
    // null.
    if (rep.get(FULL_URL_INDEX) != null) {
      deploymentPortal.setFullUrl((String) rep.get(FULL_URL_INDEX));
    }
    // The status slot is cast to Long, narrowed with byteValue and handed to
    // DeploymentPortalStatus.valueOf. A null slot throws NullPointerException when byteValue is
    // called.
    deploymentPortal.setDeploymentPortalStatus(DeploymentPortalStatus.valueOf(((Long) rep.get(DEPLOYMENT_PORTAL_STATUS_BYTE_INDEX)).byteValue()));
    return deploymentPortal;
  }

  @Override
  public List<?> rep(DeploymentPortal deploymentPortal) {
    List list = new ArrayList();
    list.add(deploymentPortal.getDeployment().getUuid());
    list.add(deploymentPortal.getPortalUuid());
    list.add(deploymentPortal.getDisplayName());
    // The full URL may be null, but the slot is still added so the status stays at list index 4.
    list.add(deploymentPortal.getFullUrl());
    list.add(deploymentPortal.getDeploymentPortalStatus().getIndex());
    return list;
  }
}
