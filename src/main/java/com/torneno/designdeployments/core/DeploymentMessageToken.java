/*
 * Describes one deployment message by uuid, name, event name, version and handler, all held in
 * public final fields set at construction. The four-argument constructor delegates to the
 * five-argument one with NONE_HANDLER_ID. equals and hashCode both use all five fields, so tokens
 * with the same values act as one key in hash-based collections.
 */
package com.torneno.designdeployments.core;

import java.util.Objects;

/**
 * The {@code DeploymentMessageToken} class describes a deployment message.
 * Most member fields are public for simplified access.
 */
public class DeploymentMessageToken {

    public final String deploymentUuid;

    public final String deploymentEventName;

    public final String deploymentName;

    /**
     * Boxed from the int constructor argument, so these constructors never leave it null.
     */
    public final Integer deploymentVersionId;

    public final DeploymentHandlerType handlerId;

    public DeploymentMessageToken(String deploymentUuid, String deploymentName, String deploymentEventName, int deploymentVersionId) {
        this(deploymentUuid, deploymentName, deploymentEventName, deploymentVersionId, DeploymentHandlerType.NONE_HANDLER_ID);
    }

    public DeploymentMessageToken(String deploymentUuid, String deploymentName, String deploymentEventName, int deploymentVersionId, DeploymentHandlerType handlerId) {
        this.deploymentUuid = deploymentUuid;
        this.deploymentName = deploymentName;
        this.deploymentEventName = deploymentEventName;
        this.deploymentVersionId = deploymentVersionId;
        this.handlerId = handlerId;
    }

    @Override
    public String toString() {
        // deploymentName is left out of this text, so two tokens that print identically may still
        // differ in equals.
        return "DeploymentMessageToken{ uuid=" + deploymentUuid + ", event=" + deploymentEventName + ", version=" + deploymentVersionId + ", handlerId=" + handlerId + "}";
    }

    @Override
    public boolean equals(Object o) {

        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        DeploymentMessageToken that = (DeploymentMessageToken) o;
        // Objects.equals compares the boxed versions by value. With identity comparison, two
        // tokens at version 1000 would count as different, because boxing 1000 can produce
        // separate Integer objects. handlerId is compared with == because each enum constant is a
        // single instance.
        return Objects.equals(deploymentVersionId, that.deploymentVersionId) &&
            handlerId == that.handlerId &&
            Objects.equals(deploymentUuid, that.deploymentUuid) &&
            Objects.equals(deploymentEventName, that.deploymentEventName) &&
            Objects.equals(deploymentName, that.deploymentName);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal tokens always produce equal hash codes.
        return Objects.hash(deploymentVersionId, handlerId, deploymentUuid, deploymentEventName, deploymentName);
    }
}
