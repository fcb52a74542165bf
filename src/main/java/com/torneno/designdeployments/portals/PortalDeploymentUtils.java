/*
 * Maps a deployment's type to the key prefix under which portal product metrics are recorded, and
 * returns an empty Optional for types that record none.
 */
package com.torneno.designdeployments.portals;

import com.torneno.designdeployments.persistence.Deployment;

import java.util.Optional;

public final class PortalDeploymentUtils {
    private PortalDeploymentUtils() {}

    /**
     * Only the three incoming types yield a key; callers skip recording otherwise. Example:
     * INCOMING yields "deploymentMgr.portal", to which a suffix such as
     * ".publishOnPortalPrecedent" is appended.
     */
    public static Optional<String> getSourceKeyForPortalMetrics(Deployment deployment) {
        String sourceKeyForMetrics = null;
        switch (deployment.getType()) {
            case INCOMING_MANUAL:
                sourceKeyForMetrics = "import.portal";
                break;
            case INCOMING_FROM_EXTERNAL_SYSTEM:
                sourceKeyForMetrics = "deploymentApi.deploy.portal";
                break;
            case INCOMING:
                sourceKeyForMetrics = "deploymentMgr.portal";
                break;
            // other deployment types record no portal metrics
            default:
                break;
        }

        return Optional.ofNullable(sourceKeyForMetrics);
    }
}
