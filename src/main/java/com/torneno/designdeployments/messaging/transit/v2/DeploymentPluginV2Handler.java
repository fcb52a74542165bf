/*
 * Serialises a deployment plugin for REQUEST messages as a six-slot list of strings: name,
 * version, key, jar file name, target version and change status. fromRep builds an empty plugin
 * and then sets each field from its slot, so the slot constants must follow the order in which rep
 * adds values.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.torneno.ix.Haul;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeploymentPluginV2Handler implements DeploymentVersionedHandler<DeploymentPlugin, List> {

  private static final String PLUGIN_TAG = "DP2";
  private static final int NAME_INDEX = 0;
  private static final int VERSION_INDEX = 1;
  private static final int PLUGIN_KEY_INDEX = 2;
  private static final int JAR_FILE_NAME_INDEX = 3;
  private static final int TARGET_VERSION_INDEX = 4;
  /**
   * Last slot, which holds the import change status as a string.
   */
  private static final int CHANGE_STATUS_INDEX = 5;

  @Override
  public String getTag() {
    return PLUGIN_TAG;
  }

  @Override
  public Class getHandledClass() {
    return DeploymentPlugin.class;
  }

  @Override
  public double getVersion() {
    return V2;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.REQUEST);
  }

  @Override
  public DeploymentPlugin fromRep(List list) {
    DeploymentPlugin deploymentPlugin = new DeploymentPlugin.DeploymentPluginBuilder().build();
    deploymentPlugin.setName((String) list.get(NAME_INDEX));
    deploymentPlugin.setVersion((String) list.get(VERSION_INDEX));
    deploymentPlugin.setKey((String) list.get(PLUGIN_KEY_INDEX));
    deploymentPlugin.setJarFileName((String) list.get(JAR_FILE_NAME_INDEX));
    deploymentPlugin.setTargetVersion((String) list.get(TARGET_VERSION_INDEX));
    // valueOf expects the constant name that rep writes through toString; a null or unknown value
    // throws.
    deploymentPlugin.setChangeStatus(Haul.ImportChangeStatus.valueOf((String) list.get(CHANGE_STATUS_INDEX)));
    return deploymentPlugin;
  }

  @Override
  public String tag(DeploymentPlugin deploymentPlugin) {
    return PLUGIN_TAG;
  }

  @Override
  public List rep(DeploymentPlugin deploymentPlugin) {
    List list = new ArrayList();
    list.add(deploymentPlugin.getName());
    list.add(deploymentPlugin.getVersion());
    list.add(deploymentPlugin.getKey());
    list.add(deploymentPlugin.getJarFileName());
    list.add(deploymentPlugin.getTargetVersion());
    // The change status must be non-null, or toString throws NullPointerException.
    list.add(deploymentPlugin.getChangeStatus().toString());
    return list;
  }
}
