package com.torneno.designdeployments.messaging.transit;

import com.torneno.designdeployments.persistence.Deployment;

/**
 * Maps a deployment type to the type that may be sent; ineligible types come back unchanged.
 */
public interface DeploymentTypeSanitizer {

    /**
     * Returns a sanitized type. If the type is not eligible to be sanitized, returns the original
     * Type
     */
    Deployment.Type sanitizeType(Deployment.Type type);

}
