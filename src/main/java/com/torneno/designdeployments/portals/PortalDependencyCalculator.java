/*
 * Works out which portals in a deployment are affected, together with their dependencies. Each
 * call creates a new PortalDependencyCalculatorHelper for one deployment and its import
 * diagnostics. That helper uses the portal service, the design object search service and an object
 * service facade shared across calls.
 */
package com.torneno.designdeployments.portals;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.ix.analysis.index.DesignObjectSearchService;
import com.torneno.ix.diagnostics.ImportDiagnostics;
import com.torneno.object.AppianObjectServiceFacade;
import com.torneno.portal.persistence.PortalService;
import com.torneno.services.ServiceContextFactory;

import java.util.Set;

/**
 * Utility class for calculating the dependencies of Portals in a Deployment.
 */
public class PortalDependencyCalculator {
    private final PortalService portalService;
    private final DesignObjectSearchService designObjectSearchService;
    private final AppianObjectServiceFacade appianObjectServiceFacade;

    /**
     * A facade built by this constructor runs in an administrator service context, so its lookups
     * use administrator rights rather than those of any calling user.
     */
    public PortalDependencyCalculator(PortalService portalService, DesignObjectSearchService designObjectSearchService) {
        this(portalService, designObjectSearchService, new AppianObjectServiceFacade(buildAdminScriptContext()));
    }

    @SuppressWarnings("WeakerAccess")
    public PortalDependencyCalculator(PortalService portalService, DesignObjectSearchService designObjectSearchService,
            AppianObjectServiceFacade appianObjectServiceFacade) {
        this.portalService = portalService;
        this.designObjectSearchService = designObjectSearchService;
        this.appianObjectServiceFacade = appianObjectServiceFacade;
    }

    /**
     * Builds a script context around the administrator service context, with nothing else set on
     * the builder.
     */
    private static AppianScriptContext buildAdminScriptContext() {
        return AppianScriptContextBuilder.init()
                .serviceContext(ServiceContextFactory.getAdministratorServiceContext()).build();
    }

    /**
     * The helper is built fresh for every call and then discarded, so no per-deployment state
     * carries over between calls.
     */
    public Set<DeploymentPortal> getPortalDependencyResults(Deployment deployment,
            ImportDiagnostics importDiagnostics) {
        return new PortalDependencyCalculatorHelper(portalService, designObjectSearchService, deployment, importDiagnostics,
                appianObjectServiceFacade).getPortalDependencyResultsInternal();
    }
}
