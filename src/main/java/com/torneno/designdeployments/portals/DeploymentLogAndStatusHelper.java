/*
 * Adapts the portal publishing callbacks to one deployment. Message keys are resolved from the
 * design-deployments resource bundle in the deployment log's locale, diagnostics go to that
 * deployment's log through the document manager, and failures are passed to the portal event
 * action together with the deployment and event this helper was built for.
 */
package com.torneno.designdeployments.portals;

import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.actions.portal.DeploymentPortalEventAction;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.portals.LogAndStatusHelper;

import java.util.Locale;

/**
 * An implementation of the com.torneno.portals.LogAndStatusHelper designed to be used in DesignDeployments.
 * Used to return messages from the publishing logic to the deployment log and the deployment event action.
 */
public class DeploymentLogAndStatusHelper extends LogAndStatusHelper {
    private final DeploymentPortalEventAction deploymentPortalEventAction;
    private final Deployment deployment;
    private final DeploymentEvent deploymentEvent;
    private final DeploymentDocumentManager deploymentDocumentManager;
    private final Locale locale;

    public DeploymentLogAndStatusHelper(DeploymentPortalEventAction deploymentPortalEventAction, Deployment deployment, DeploymentEvent deploymentEvent,
            DeploymentDocumentManager deploymentDocumentManager) {
        this.deploymentPortalEventAction = deploymentPortalEventAction;
        this.deployment = deployment;
        this.deploymentEvent = deploymentEvent;
        this.deploymentDocumentManager = deploymentDocumentManager;
        // The locale is read once here, so getMessage and getLocale always agree, and a later
        // change to the document manager's log locale does not reach this instance.
        this.locale = deploymentDocumentManager.getDeploymentLogLocale();
    }

    @Override
    public String getMessage(String messageKey, Object... args) {
        // Looks up messageKey in the design-deployments bundle for the cached locale and hands
        // args on for substitution into the message.
        return ResourceFromBundleAppianInternal.getInternationalizedValue(
                "text.java.com.torneno.core.design-deployments.resources", messageKey, locale, args);
    }

    @Override
    public void logMessage(Diagnostic.Level level, String message) {
        deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(level, message));
    }

    /**
     * This is not an override: unlike logMessage, it always logs at ERROR and attaches the
     * exception to the diagnostic.
     */
    public void logErrorMessage(Exception e, String message) {
        deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.ERROR, e, message));
    }

    @Override
    public void onFailure(String messageKey, Exception e) {
        // The deployment and event fixed at construction are passed along, so the event action can
        // tie the failure to them.
        deploymentPortalEventAction.onFailure(deployment, deploymentEvent, messageKey, e);
    }

    @Override
    public Locale getLocale() {
        return locale;
    }
}
