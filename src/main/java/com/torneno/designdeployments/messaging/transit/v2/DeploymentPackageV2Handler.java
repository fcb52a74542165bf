/*
 * Encodes a deployment package as a two-element list, app UUID then URL, and rebuilds it through
 * DeploymentPackageBuilder for REQUEST messages. The index constants must match the order in which
 * rep builds the list.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.DeploymentPackage;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class DeploymentPackageV2Handler implements DeploymentVersionedHandler<DeploymentPackage, List> {
  private static final String PACKAGE_TAG = "PKG2";
  private static final int APP_UUID_INDEX = 0;
  private static final int URL_INDEX = 1;

  @Override
  public String getTag() {
    return PACKAGE_TAG;
  }

  @Override
  public double getVersion() {
    return V2;
  }

  @Override
  public Class getHandledClass() {
    return DeploymentPackage.class;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.REQUEST);
  }

  @Override
  public DeploymentPackage fromRep(List rep) {
    // Both slots are cast to String, and each value, null included, goes straight to the builder.
    String appUuid = (String) rep.get(APP_UUID_INDEX);
    String url = (String) rep.get(URL_INDEX);

    return new DeploymentPackage.DeploymentPackageBuilder()
        .setAppUuid(appUuid)
        .setUrl(url)
        .build();
  }

  @Override
  public String tag(DeploymentPackage deploymentPackage) {
    return PACKAGE_TAG;
  }

  @Override
  public List rep(DeploymentPackage deploymentPackage) {
    // Arrays.asList gives a fixed-size list, with the app UUID at element 0 and the URL at element
    // 1, matching the index constants.
    return Arrays.asList(deploymentPackage.getAppUuid(), deploymentPackage.getUrl());
  }
}
