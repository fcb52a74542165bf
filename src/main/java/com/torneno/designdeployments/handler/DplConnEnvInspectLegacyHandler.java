/*
 * Serves the same synchronous inspect under the legacy inspect handler id. Upload, inspect, error
 * JSON and cleanup are all inherited from DplConnEnvInspectHandler; only the base path and the
 * single advertised capability change. A remote environment calling the legacy path therefore gets
 * identical behaviour to the current inspect path.
 */
package com.torneno.designdeployments.handler;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.ix.ImportFacade;
import com.torneno.object.action.InspectReaction;
import com.torneno.suiteapi.type.TypeService;

public class DplConnEnvInspectLegacyHandler extends DplConnEnvInspectHandler{

    public DplConnEnvInspectLegacyHandler(LegacyServiceProvider legacyServiceProvider, InspectReaction inspectReaction,
                    TypeService typeService, DeploymentVersionedTransitMarshaller deploymentVersionedTransitHandlerMap, ImportFacade importFacade) {
        super(legacyServiceProvider, inspectReaction, typeService, deploymentVersionedTransitHandlerMap, importFacade);
    }

    @Override
    public String getBasePath() {
        return DeploymentHandlerType.LEGACY_INSPECT_HANDLER_ID.getHandlerId();
    }

    @Override
    public String[] getCapabilities() {
        return new String[] { DeploymentHandlerType.LEGACY_INSPECT_HANDLER_ID.getHandlerId() };
    }
}
