/*
 * Wraps a deployment event as a two-element list: a copy of the event at position 0 and its
 * deployment's portal set at position 1. fromRep reverses this by reattaching the portal set to
 * the decoded event's deployment. The set is reattached only when the set is non-null.
 */
package com.torneno.designdeployments.messaging.transit.v2;

import com.torneno.designdeployments.data.DeploymentEventWithContent;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Sends a deployment event together with the portals of its deployment, using the
 * STATUS_WITH_DETAILS message type.
 */
public class DeploymentEventWithContentV2Handler implements DeploymentVersionedHandler<DeploymentEvent, List> {

    private static final String EVENT_WITH_CONTENT_TAG = "DEWC2";
    private static final double EVENT_WRAPPER_VERSION = 2;

    private static final int DEPLOYMENT_EVENT_INDEX = 0;
    private static final int DEPLOYMENT_PORTALS_INDEX = 1;

    @Override
    public String getTag() {
        return EVENT_WITH_CONTENT_TAG;
    }

    @Override
    public Class getHandledClass() {
        return DeploymentEventWithContent.class;
    }

    @Override
    public double getVersion() {
        return EVENT_WRAPPER_VERSION;
    }

    @Override
    public Set<DeploymentMessageType> getSupportedMessageTypes() {
        return ImmutableSet.of(DeploymentMessageType.STATUS_WITH_DETAILS);
    }

    @Override
    public DeploymentEvent fromRep(List list) {
        // The cast requires position 0 to already be a DeploymentEvent object rather than a nested
        // list.
        DeploymentEvent deploymentEvent = (DeploymentEvent) list.get(DEPLOYMENT_EVENT_INDEX);
        Set<DeploymentPortal> deploymentPortals = (Set<DeploymentPortal>) list.get(DEPLOYMENT_PORTALS_INDEX);
        // A null portal set leaves the decoded deployment's portals untouched. A non-null set
        // needs getDeployment() to be non-null.
        if (deploymentPortals != null) {
            deploymentEvent.getDeployment().setDeploymentPortals(deploymentPortals);
        }
        return deploymentEvent;
    }

    @Override
    public String tag(DeploymentEvent deploymentEvent) {
        return EVENT_WITH_CONTENT_TAG;
    }

    @Override
    public List rep(DeploymentEvent deploymentEvent) {
        List list = new ArrayList();
        // Position 0 holds an event built by the DeploymentEvent copy constructor, not the
        // caller's instance.
        list.add(new DeploymentEvent(deploymentEvent));
        // getDeployment() must be non-null here. A null portal set is stored as-is, because
        // ArrayList accepts null.
        list.add(deploymentEvent.getDeployment().getDeploymentPortals());
        return list;
    }
}
