/*
 * Receives external deployment requests that arrive as asynchronous tasks, persists each as a
 * deployment with a REQUESTED event, and queues it for inspection instead of chaining a next
 * action. processDeploymentTask accepts only EXTERNAL_DEPLOYMENT tasks and runs receiveDeployment
 * under the deployment user's identity. receiveDeployment fills in the requester, opens the log,
 * marks the deployment IN_PROGRESS and persists the deployment and its event together. It then
 * writes a section header and start line, and sends an inspect message. Its errors are logged and
 * passed to onFailure, which records a localized ERROR diagnostic naming the connected
 * environment.
 */
package com.torneno.designdeployments.actions.requested;

import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.actions.DeploymentRequestedEventAction;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.AsyncTaskObserver;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;

import java.util.Collections;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives requests for external deployments.
 */
public class ExternalDeploymentRequestedEventActionV1 extends DeploymentRequestedEventAction implements AsyncTaskObserver {
	private static final Logger LOG = LoggerFactory.getLogger(ExternalDeploymentRequestedEventActionV1.class);
	private static final String EXTERNAL_ERROR_KEY = "deployAcrossEnvironments.log.external.error";
	private static final String EXTERNAL_REQUEST_START_KEY = "deployAcrossEnvironments.log.external.start";
	private static final String EXTERNAL_TITLE_KEY = "deployAcrossEnvironments.log.external.title";
	private static final String EXTERNAL_QUEUE_KEY = "deployAcrossEnvironments.log.external.queue";

	/**
	 * Fixed at construction to the single EXTERNAL_DEPLOYMENT type. getSupportedTaskTypes returns
	 * this same set, and processDeploymentTask checks each task against it.
	 */
	private final Set<DeploymentAsyncTask.TaskType> supportedTaskTypes = Collections.singleton(DeploymentAsyncTask.TaskType.EXTERNAL_DEPLOYMENT);
	/**
	 * Supplies the current user's UUID when an incoming deployment has no requester.
	 */
	private final SecurityContextProvider securityContextProvider;

	public ExternalDeploymentRequestedEventActionV1(DeploymentManager deploymentManager, SecurityContextProvider securityContextProvider) {
		// No next action is chained here (null). This class ends its work by sending an inspect
		// message instead.
		super(deploymentManager, 1, null);
		this.securityContextProvider = securityContextProvider;
	}

	@Override
	public final DeploymentEvent doExecute(Deployment deployment, DeploymentEvent ignored) {
		return receiveDeployment(deployment);
	}

	@Override
	protected String getSectionHeaderKey() {
		return EXTERNAL_TITLE_KEY;
	}

	@Override
	public boolean processDeploymentTask(DeploymentAsyncTask task, TaskResultConsumer taskResultConsumer) {
		// Returns true only when a task of the supported type carries a deployment and
		// receiveDeployment returns an event whose status is AVAILABLE. A null deployment, a
		// thrown exception or an unsupported type each yield false.
		if (supportedTaskTypes.contains(task.getTaskType())) {
			try {
				Deployment incomingDeployment = task.getDeployment();

				if (incomingDeployment == null) {
					return false;
				}

				// receiveDeployment runs as the deployment user named by the manager, and runAs
				// passes its result back.
				DeploymentEvent requestedDeploymentEvent = SpringSecurityContextHelper.runAs(deploymentManager.getDeploymentUsername(),
					() -> receiveDeployment(incomingDeployment));

				return requestedDeploymentEvent != null && requestedDeploymentEvent.getStatus() == DeploymentEvent.EventStatus.AVAILABLE;
			} catch (Exception error) {
				// The exception is logged and not rethrown, so control falls through to the final
				// false.
				LOG.error("Failed to queue the request for external deployment {}: {}", task, error);
			}
		} else {
			LOG.warn("{} does not support the DeploymentAsyncTask with the type {} : {}",
				getClass().getSimpleName(), task.getTaskType(), task);
		}

		return false;
	}

	/**
	 * The order matters. The requester must be filled in before the event is built, because the
	 * event's performer comes from getRequesterUuid, and the log id must be set before any
	 * diagnostic is written. The event is returned even when onFailure runs, since onFailure's
	 * result is not used here. It is null if preparation or building threw.
	 */
	DeploymentEvent receiveDeployment(Deployment receivedDeployment) {
		DeploymentEvent deploymentRequestedEvent = null;

		try {
			prepareDeploymentBeforeCreate(receivedDeployment);
			deploymentRequestedEvent = DeploymentEvent.availableEventBuilder(DeploymentEvent.EventName.REQUESTED, receivedDeployment)
				.setEventPerformerUuid(receivedDeployment.getRequesterUuid())
				.build();

			// The deployment and its event are persisted in one service call. The returned
			// deployment, not the received one, supplies the uuid and log id for the log entries
			// that follow.
			Deployment persistedDeployment = deploymentManager.getDeploymentService()
				.createDeploymentAndEvent(receivedDeployment, deploymentRequestedEvent);

			logHeaderAndStartMessage(persistedDeployment);
			// If sending throws, the catch below logs and records the failure, although the
			// deployment and event are already persisted by then.
			queueInspectionBeforeDeployment(persistedDeployment);
		} catch (Exception error) {
			LOG.error("ExternalDeploymentCreatorObserver failed to create the deployment: {}.\nError: {}", receivedDeployment, error);
			// EXTERNAL_ERROR_KEY is passed as the action text that onFailure hands to
			// updateOrCreateFailedDeploymentEvent.
			onFailure(receivedDeployment, deploymentRequestedEvent, EXTERNAL_ERROR_KEY, error);
		}

		return deploymentRequestedEvent;
	}

	/**
	 * Changes the received deployment in place. A requester that is already set is kept, and only
	 * a null one is replaced with the user from the security context. The status is forced to
	 * IN_PROGRESS before anything is persisted.
	 */
	void prepareDeploymentBeforeCreate(Deployment receivedDeployment) throws Exception {
		if (receivedDeployment.getRequesterUuid() == null) {
			receivedDeployment.setRequesterUuid(securityContextProvider.get().getUserUuid());
		}

		// Set the deployment log and status
		Long logId = deploymentManager.getDeploymentDocumentManager().initializeDeploymentLog(receivedDeployment);
		receivedDeployment.setDeploymentLogDocId(logId);
		receivedDeployment.setStatus(Deployment.Status.IN_PROGRESS);
	}

	private void logHeaderAndStartMessage(Deployment persistedDeployment) {
		logSectionHeader(persistedDeployment);
		String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
			"text.java.com.torneno.core.design-deployments.resources",
			EXTERNAL_REQUEST_START_KEY,
			deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
			persistedDeployment.toString());
    deploymentDocumentManager.logDiagnostic(
        persistedDeployment.getUuid(), new Diagnostic(Diagnostic.Level.INFO, logMessage), persistedDeployment.getDeploymentLogDocId());
	}

	void queueInspectionBeforeDeployment(Deployment receivedDeployment) throws Exception {
		// The token names the deployment by uuid and name, tags it with the REQUESTED event name,
		// and takes the fixed 2 and NONE_HANDLER_ID as its remaining arguments.
		DeploymentMessageToken deploymentMessageToken = new DeploymentMessageToken(receivedDeployment.getUuid(),
			receivedDeployment.getName(), DeploymentEvent.EventName.REQUESTED.name(), 2, DeploymentHandlerType.NONE_HANDLER_ID);
		deploymentManager.getDeploymentMessageSender(DeploymentMessageSender.MessageType.DEPLOYMENT_INSPECT_TOPIC_V1)
			.sendDeploymentMessage(deploymentMessageToken);
		// Logged only after sendDeploymentMessage returns, so the queue line appears only for a
		// message sent without error. The token's string form is the message argument.
		String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
			"text.java.com.torneno.core.design-deployments.resources",
			EXTERNAL_QUEUE_KEY,
			deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale(),
			deploymentMessageToken.toString());

		deploymentDocumentManager.logDiagnostic(
			receivedDeployment.getUuid(),
			new Diagnostic(Diagnostic.Level.INFO, logMessage),
			receivedDeployment.getDeploymentLogDocId()
		);
	}

	@Override
	public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent, String actionText, Exception error) {
		DeploymentDocumentManager deploymentDocumentManager = deploymentManager.getDeploymentDocumentManager();
		// Message arguments, in order: the connected environment name, the deployment's string
		// form and the exception's localized message.
		String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
			"text.java.com.torneno.core.design-deployments.resources",
			EXTERNAL_ERROR_KEY,
			deploymentDocumentManager.getDeploymentLogLocale(),
			getConnectedEnvironmentName(deployment),
			deployment.toString(),
			error.getLocalizedMessage());

		// The diagnostic goes to the deployment's current log id, which
		// prepareDeploymentBeforeCreate sets. A failure before that point leaves whatever id the
		// received deployment already had.
		deploymentDocumentManager.logDiagnostic(deployment.getUuid(), new Diagnostic(Diagnostic.Level.ERROR, error, errorMessage), deployment.getDeploymentLogDocId());
		return updateOrCreateFailedDeploymentEvent(deployment, latestDeploymentEvent, actionText, error);
	}

	@Override
	public Set<DeploymentAsyncTask.TaskType> getSupportedTaskTypes() {
		return supportedTaskTypes;
	}
}
