/*
 * Converts a DeploymentApp to and from a list tagged "DA2" for REQUEST messages at version V2. The
 * list holds the app UUID, the app name and a target-application flag. rep always writes all three
 * elements. fromRep also accepts a two-element list, in which case the flag defaults to false.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public class DeploymentAppV2Handler implements DeploymentVersionedHandler<DeploymentApp, List> {

    private static final String APP_V2_TAG = "DA2";

    private static final int UUID_INDEX = 0;
    private static final int NAME_INDEX = 1;
    private static final int TARGET_INDEX = 2;

    @Override
    public String getTag() {
        return APP_V2_TAG;
    }

    @Override
    public double getVersion() {
        return V2;
    }

    @Override
    public Class getHandledClass() {
        return DeploymentApp.class;
    }

    @Override
    public Set<DeploymentMessageType> getSupportedMessageTypes() {
        return ImmutableSet.of(DeploymentMessageType.REQUEST);
    }

    @Override
    public DeploymentApp fromRep(final List list) {
        String uuid = (String) list.get(UUID_INDEX);
        String name = (String) list.get(NAME_INDEX);
        boolean isTarget = false;
        // Lists without a third element are accepted as non-target apps. Example: ["u", "App"]
        // gives false, and ["u", "App", true] gives true.
        if (list.size() > TARGET_INDEX) {
            // The cast unboxes through Boolean, so a null or non-Boolean third element throws.
            isTarget = (boolean) list.get(TARGET_INDEX);
        }
        return new DeploymentApp.DeploymentAppBuilder()
            .setAppUuid(uuid)
            .setAppName(name)
            .setTargetApplication(isTarget)
            .build();
    }

    @Override
    public String tag(final DeploymentApp deploymentApp) {
        return APP_V2_TAG;
    }

    @Override
    public List rep(final DeploymentApp deploymentApp) {
        // ImmutableList.of throws NullPointerException if the UUID or name is null.
        return ImmutableList.of(deploymentApp.getAppUuid(),
            deploymentApp.getAppName(),
            deploymentApp.isTargetApplication());
    }

}
