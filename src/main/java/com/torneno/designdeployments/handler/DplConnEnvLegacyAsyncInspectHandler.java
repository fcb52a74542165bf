/*
 * Passes all of its collaborators to the parent async inspect handler and changes only how it is
 * found. It answers under the legacy async inspect handler id, takes a legacy request message
 * handler in place of the usual request handler, is always enabled and advertises that single id
 * as its capability.
 */
package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.LegacyAsyncInspectRequestMessageHandler;
import com.torneno.designdeployments.messaging.PushAsyncInspectResultsMessageHandler;
import com.torneno.ix.ImportFacade;

public class DplConnEnvLegacyAsyncInspectHandler extends DplConnEnvAsyncInspectHandler {

    /**
     * Resolved once at class load and returned as the base path; getCapabilities reads the same id
     * again, so the two always agree.
     */
    public static final String HANDLER_ID = DeploymentHandlerType.LEGACY_ASYNC_INSPECT_HANDLER_ID.getHandlerId();

    public DplConnEnvLegacyAsyncInspectHandler(DplConnEnvInspectHandler synchronousInspectHandler,
                    LegacyAsyncInspectRequestMessageHandler requestMessageHandler,
                    PushAsyncInspectResultsMessageHandler resultMessageHandler,
                    ConnectedEnvironmentsService connectedEnvironmentsService,
                    ImportFacade importFacade) {
        super(synchronousInspectHandler, requestMessageHandler, resultMessageHandler, connectedEnvironmentsService, importFacade);
    }

    @Override
    public String getBasePath() {
        return HANDLER_ID;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String[] getCapabilities() {
        // A new array is built on each call, so a caller that changes the result affects no other
        // caller.
        return new String[]{DeploymentHandlerType.LEGACY_ASYNC_INSPECT_HANDLER_ID.getHandlerId()};
    }

}
