/*
 * Handles a request to export a deployment. It opens a deployment log, persists the deployment and
 * a REQUESTED event, writes a localized start line to that log, and then activates the next action
 * given at construction. execute prepares the log before deferring to the parent's execute, and
 * doExecute forwards to receiveDeployment. Both catch blocks go through onFailure, which writes a
 * localized ERROR diagnostic before recording a failed event. External deployment types use the
 * externalExport message keys instead of the manual-export ones.
 */
package com.torneno.designdeployments.actions.requested;

import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.actions.DeploymentRequestedEventAction;
import com.torneno.designdeployments.actions.exported.DeploymentExportedEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.ix.diagnostics.Diagnostic;

public class ExportDeploymentRequestedEventActionV1 extends DeploymentRequestedEventAction {
	private static final String EXPORT_REQUEST_TITLE = "asyncManualExport.log.request.title";
	private static final String EXPORT_REQUEST_ERROR_KEY = "asyncManualExport.log.request.error";
	private static final String EXTERNAL_EXPORT_REQUEST_ERROR_KEY = "externalExport.log.request.error";
	private static final String EXPORT_REQUEST_START_KEY = "asyncManualExport.log.request.start";
	private static final String EXTERNAL_EXPORT_REQUEST_START_KEY = "externalExport.log.request.start";

	public ExportDeploymentRequestedEventActionV1(DeploymentManager deploymentManager, DeploymentExportedEventAction deploymentExportedEventAction) {
		super(deploymentManager, 1, deploymentExportedEventAction);
	}

	@Override
	public DeploymentEvent execute(Deployment deployment) {
		// The log must exist first, because the start and error diagnostics are written against
		// getDeploymentLogDocId. If initializing it throws, the request ends here with a failed
		// event built from no prior event (null).
		try {
			Long logId = deploymentManager.getDeploymentDocumentManager().initializeDeploymentLog(deployment);
			deployment.setDeploymentLogDocId(logId);
		} catch (Exception e) {
			return onFailure(deployment, null, "receive", e);
		}

		// Reached only once the log id is set on the deployment.
		return super.execute(deployment);
	}

	@Override
	public final DeploymentEvent doExecute(Deployment deployment, DeploymentEvent ignored) {
		return receiveDeployment(deployment);
	}

	@Override
	protected String getSectionHeaderKey() {
		return EXPORT_REQUEST_TITLE;
	}

	@Override
	public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent, String actionText, Exception error) {
		// The error is logged before the failed event is recorded, so the diagnostic is already
		// written even if recording then throws.
		logFailedManualDeploymentRequest(deployment, error);
		return updateOrCreateFailedDeploymentEvent(deployment, latestDeploymentEvent, actionText, error);
	}

	/**
	 * The error text gets two message arguments, in order: the deployment's string form and the
	 * exception's localized message. It is written at ERROR level with the exception attached.
	 */
	private void logFailedManualDeploymentRequest(Deployment deployment, Exception error) {
		String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
			"text.java.com.torneno.core.design-deployments.resources",
			(deployment.getType().isExternal()) ? EXTERNAL_EXPORT_REQUEST_ERROR_KEY	: EXPORT_REQUEST_ERROR_KEY,
			deploymentDocumentManager.getDeploymentLogLocale(),
			deployment.toString(), error.getLocalizedMessage());

		deploymentDocumentManager.logDiagnostic(
			deployment.getUuid(),
			new Diagnostic(Diagnostic.Level.ERROR, error, errorMessage),
			deployment.getDeploymentLogDocId());
	}

	/**
	 * The deployment returned by create is the one used from then on, so its persisted state, not
	 * the received object, feeds the start log, the stored event and the next action.
	 */
	DeploymentEvent receiveDeployment(Deployment receivedDeployment) {
		DeploymentService deploymentService = deploymentManager.getDeploymentService();
		DeploymentEvent deploymentRequestedEvent = null;
		try {
			deploymentRequestedEvent = DeploymentEvent.availableEventBuilder(DeploymentEvent.EventName.REQUESTED, receivedDeployment)
				.setEventPerformerUuid(receivedDeployment.getRequesterUuid())
				.build();

			deploymentRequestedEvent.setExportRequest(receivedDeployment.getExportRequest());

			Deployment deployment = deploymentService.create(receivedDeployment);
			logManualDeploymentRequest(deployment);
			// The status is set before the event is stored, so the persisted event already reads
			// SUCCESSFUL.
			deploymentRequestedEvent.setStatus(DeploymentEvent.EventStatus.SUCCESSFUL);
			deploymentService.createDeploymentEvent(deployment, deploymentRequestedEvent);
			// Runs only after both records are stored. A throw here is still caught below and
			// turns the request into a failure.
			activateNextAction(deployment, deploymentRequestedEvent);
		} catch (Exception e) {
			// Whatever event was built so far goes to onFailure, and this is null if the builder
			// itself threw. The result of onFailure is returned in place of the requested event.
			return onFailure(receivedDeployment, deploymentRequestedEvent, "receive", e);
		}

		return deploymentRequestedEvent;
	}

	/**
	 * Uses the same bundle and log as the error path, but at INFO level and with only the
	 * deployment's string form as its argument.
	 */
	private void logManualDeploymentRequest(Deployment deployment) {
		String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
			"text.java.com.torneno.core.design-deployments.resources",
			(deployment.getType().isExternal()) ? EXTERNAL_EXPORT_REQUEST_START_KEY : EXPORT_REQUEST_START_KEY,
			deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
			deployment.toString());

		deploymentManager.getDeploymentDocumentManager().logDiagnostic(deployment.getUuid(),
			new Diagnostic(Diagnostic.Level.INFO, logMessage),
			deployment.getDeploymentLogDocId());
	}
}
