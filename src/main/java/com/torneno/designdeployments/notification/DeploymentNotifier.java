package com.torneno.designdeployments.notification;

import static com.torneno.designdeployments.core.observer.MessageObserver.UpdateStatus.SKIPPED;
import static com.torneno.designdeployments.core.observer.MessageObserver.UpdateStatus.SUCCESS;
import static com.torneno.designdeployments.persistence.Deployment.Status.COMPLETED;
import static com.torneno.designdeployments.persistence.DeploymentEvent.EventName.FINISHED;
import static com.torneno.designdeployments.persistence.DeploymentEvent.EventName.IMPORTED;
import static com.torneno.ix.diagnostics.Diagnostic.Level.ERROR;
import static com.torneno.ix.diagnostics.Diagnostic.Level.INFO;
import static com.torneno.ix.diagnostics.Diagnostic.Level.WARN;
import static com.torneno.security.auth.SpringSecurityContextHelper.runAsAdmin;

import com.torneno.ag.ExtendedUserService;
import com.torneno.applications.ImportDetails;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.core.DeploymentMessageSender.MessageType;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.designdeployments.core.observer.MessageObserver;
import com.torneno.designdeployments.data.DeploymentEventWithContent;
import com.torneno.designdeployments.data.DeploymentUserRetriever;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.DeploymentStatusMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentStatusRequest;
import com.torneno.designdeployments.messaging.DeploymentUpdateMessageHandler;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.Deployment.Type;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventName;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventStatus;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.process.engine.MailBody;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap.Builder;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for handling email notifications and sending deployment messages.
 */
public class DeploymentNotifier implements MessageObserver {

	static final String NEWS_FINISH_KEY = "deployAcrossEnvironments.log.news.finish";
	static final String NEWS_ERROR_KEY = "deployAcrossEnvironments.log.news.error";
	static final String FINISH_KEY = "deployAcrossEnvironments.log.footer";
	static final String UNKNOWN_CE_NAME_KEY = "deployAcrossEnvironments.log.unknownEnvironment";
	static final String DEPLOYMENT_STATUS_FAILED_NOTIFICATION = "deploymentStatusFailed";
	static final String DEPLOYMENT_STATUS_FAILED_MINIMAL_TITLE_NOTIFICATION = "deploymentStatusFailedMinimalTitle";
	static final String STATUS_UPDATE_SUBJECT = "Status Update";
	static final String REJECTED_SUBJECT = "Rejected";
	static final String DEPLOYMENT_STATUS_COMPLETED_NOTIFICATION = "deploymentStatusCompleted";
	static final String DEPLOYMENT_STATUS_COMPLETED_MINIMAL_TITLE_NOTIFICATION = "deploymentStatusCompletedMinimalTitle";
	static final String DEPLOYMENT_STATUS_COMPLETED_WITH_ERRORS_NOTIFICATION = "deploymentStatusCompletedWithErrors";
	static final String DEPLOYMENT_STATUS_COMPLETED_WITH_ERRORS_MINIMAL_TITLE_NOTIFICATION =
			"deploymentStatusCompletedWithErrorsMinimalTitle";
	static final String DEPLOYMENT_REVIEWED_REJECTED_NOTIFICATION = "deploymentReviewedRejected";
	static final String DEPLOYMENT_REVIEWED_REJECTED_MINIMAL_TITLE_NOTIFICATION = "deploymentReviewedRejectedMinimalTitle";
	static final String REVIEWER_EMAIL_PROPERTY = "reviewer";
	static final String REVIEWER_COMMENTS_EMAIL_PROPERTY = "reviewerComments";
	static final String DEFAULT_REVIEWER_NAME = "Reviewer";
	static final String HANDLER_ID_ERROR_KEY = "deployAcrossEnvironments.log.pipeline.unsupportedHandlerIdType";
	static final String STATUS_START_MESSAGE_KEY = "deployAcrossEnvironments.log.postStatusTitle";
	static final String POST_START_KEY = "deployAcrossEnvironments.log.post.start";
	static final String POST_FINISH_SUCCESS_KEY = "deployAcrossEnvironments.log.post.finishSuccess";
	static final String POST_FINISH_FAILURE_KEY = "deployAcrossEnvironments.log.post.finishFailure";
	static final String POST_ERROR_KEY = "deployAcrossEnvironments.log.post.error";
	static final String POST_SKIPPED_KEY = "deployAcrossEnvironments.log.post.skipped";
	static final String EVENT_UPDATE_START_KEY = "deployAcrossEnvironments.log.statusUpdate.start";
	static final String EVENT_UPDATE_FINISH_SUCCESS_KEY = "deployAcrossEnvironments.log.statusUpdate.finishSuccess";
	static final String EVENT_UPDATE_FINISH_FAILURE_KEY = "deployAcrossEnvironments.log.statusUpdate.finishFailure";
	static final String EVENT_UPDATE_ERROR_KEY = "deployAcrossEnvironments.log.statusUpdate.error";
	static final String EVENT_UPDATE_SKIPPED_KEY = "deployAcrossEnvironments.log.statusUpdate.skipped";
	protected static final String POST_FINAL_STATUS_ACTION_TEXT = "post the final status";
	/**
	 * A single-element set: this observer handles only the status topic, and the same set is
	 * returned to the agent.
	 */
	private final Set<MessageType> supportedMessageTypes = Collections.singleton(MessageType.DEPLOYMENT_STATUS_TOPIC_V1);
	private static final String MESSAGE_WITH_UUID = "[{}] {}";

	private final ConnectedEnvironmentsService connectedEnvironmentsService;
	private final UserProfileService userProfileService;
	private final DeploymentDocumentManager deploymentDocumentManager;
	private final DeploymentEmailer deploymentEmailer;
	private final DeploymentService deploymentService;
	private final DeploymentUserRetriever deploymentUserRetriever;
	private final ExtendedUserService extendedUserService;
	private final DeploymentManager deploymentManager;
	private final DeploymentStatusMessageHandler deploymentStatusMessageHandler;
	private final DeploymentUpdateMessageHandler deploymentUpdateMessageHandler;
	private final DeploymentNotifierProcessHelper deploymentNotifierProcessHelper;

	private Logger logger = LoggerFactory.getLogger(DeploymentNotifier.class);

	/**
	 * Creates a new {@link DeploymentNotifier} and registers it as an observer with the given message agent.
	 */
	public DeploymentNotifier(UserProfileService userProfileService,
            ExtendedUserService extendedUserService, DeploymentEmailer deploymentEmailer,
            DeploymentManager deploymentManager, DeploymentUserRetriever deploymentUserRetriever,
            DeploymentMessageAgent deploymentMessageAgent,
            DeploymentNotifierProcessHelper deploymentNotifierProcessHelper) {
		this.userProfileService = userProfileService;
        this.extendedUserService = extendedUserService;
        this.deploymentEmailer = deploymentEmailer;
        this.deploymentManager = deploymentManager;
        this.deploymentUserRetriever = deploymentUserRetriever;
        // These services are taken from the deployment manager rather than injected separately, so
        // they always match the manager in use.
        this.deploymentService = deploymentManager.getDeploymentService();
        this.connectedEnvironmentsService = deploymentManager.getConnectedEnvironmentsService();
        this.deploymentDocumentManager = deploymentManager.getDeploymentDocumentManager();
        this.deploymentStatusMessageHandler =
                new DeploymentStatusMessageHandler(deploymentManager.getDeploymentVersionedTransitMarshaller());
        this.deploymentUpdateMessageHandler =
                new DeploymentUpdateMessageHandler(deploymentManager.getDeploymentVersionedTransitMarshaller());
        this.deploymentNotifierProcessHelper = deploymentNotifierProcessHelper;
        // Registration happens last, after every field is set, so the agent can never deliver a
        // message to a partly built notifier.
        deploymentMessageAgent.addMessageObserver(this);
	}

	/**
	 * Sends out an email with the result of the deployment on the target environment.
	 * External and manual deployments notify the reviewer or requester directly; other deployments notify the reviewer.
	 *
	 * @param deployment the deployment object
	 * @param deploymentEvent the deployment event object
	 */
	public void notifyThatDeploymentFinishedOnTarget(Deployment deployment, DeploymentEvent deploymentEvent) {
		Type depType = deployment.getType();
		// External deployments have no connected environment name to include, so null is passed as
		// the other environment's name.
		if (depType.isExternal()) {
			// If it's an incoming external package, notify the reviewer, otherwise notify the requester
			String emailRecipientUsername = depType.isIncoming() ?
					retrieveReviewerUsernameOnTarget(deployment, deploymentEvent) :
					extendedUserService.getUsernameByUuid(deployment.getRequesterUuid());
			sendDeploymentResultEmail(deploymentEvent, deployment, null, emailRecipientUsername, false);
		} else if (depType.isManual()){
			String requesterUsername = extendedUserService.getUsernameByUuid(deployment.getRequesterUuid());
			sendDeploymentResultEmail(deploymentEvent, deployment, null, requesterUsername, false);
		} else {
			sendEmailToReviewerOnTarget(deployment, deploymentEvent);
		}
	}

	/**
	 * Try to send an email to the reviewer with the status of the deployment.
	 *
	 * @param deployment      the deployment
	 * @param deploymentEvent the action status of the deployment (success vs. failed)
	 */
	void sendEmailToReviewerOnTarget(Deployment deployment, DeploymentEvent deploymentEvent) {
		try {
			String reviewerUsername = retrieveReviewerUsernameOnTarget(deployment, deploymentEvent);
			ConnectedEnvironment connectedEnvironment = connectedEnvironmentsService.getConnectedEnvironment(deployment.getRemoteEnvId());
			// A null reviewer means no email is sent. Any exception, including a missing connected
			// environment, is written to the deployment log as an error rather than thrown.
			if (reviewerUsername != null) {
				sendDeploymentResultEmail(deploymentEvent, deployment, connectedEnvironment.getName(), reviewerUsername, false);
			}
		} catch (Exception ex) {
			String errorMessage = getI18NMessage(
					NEWS_ERROR_KEY,
					deploymentDocumentManager.getCurrentConnectedEnvironmentDisplayName(),
					ex.getLocalizedMessage());
			deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(ERROR, ex, errorMessage));
		}
	}

	/**
	 * Look for the reviewer of the deployment on the target environment.
	 *
	 * @param deployment      the deployment
	 * @param deploymentEvent the deployment event triggered on the target environment
	 * @return the username of the reviewer
	 */
	String retrieveReviewerUsernameOnTarget(Deployment deployment, DeploymentEvent deploymentEvent) {
		// When the incoming event is REVIEWED it is used directly. Otherwise the stored REVIEWED
		// event for this deployment supplies the performer.
		DeploymentEvent reviewedEvent = deploymentEvent.getName().equals(EventName.REVIEWED) ?
				deploymentEvent :
				deploymentService.getDeploymentEventByName(deployment.getId(), EventName.REVIEWED);
		// The username lookup runs as admin so the reviewer can be resolved whatever the current
		// user's rights.
		return runAsAdmin(() -> extendedUserService.getUsernameByUuid(reviewedEvent.getEventPerformerUuid()));
	}

	/**
	 * Records a deployment event received from the target on the source environment (initiating environment),
	 * creating the event or updating the existing one.
	 *
	 * @param deploymentEventFromTarget the deployment event returned from the target
	 * @return the deployment event as stored on the source
	 */
	public DeploymentEvent recordUpdatedDeploymentStatusOnSource(DeploymentEvent deploymentEventFromTarget) {
		Deployment deployment = deploymentService.get(deploymentEventFromTarget.getDeployment().getUuid());
		boolean shouldUpdateDeployment = updateDeploymentPortalsOnSource(deploymentEventFromTarget, deployment);
		DeploymentEvent existingEventOnSource = deploymentService.getDeploymentEventByName(deployment.getId(), deploymentEventFromTarget.getName());
		if (existingEventOnSource == null) {
			deploymentService.createDeploymentEvent(deployment, deploymentEventFromTarget, shouldUpdateDeployment);
		} else {
			// Reusing the stored event's id turns the save into an update of the one event of this
			// name instead of adding a second one.
			deploymentEventFromTarget.setId(existingEventOnSource.getId());
			if (shouldUpdateDeployment) {
				deploymentService.updateDeploymentAndEvent(deployment, deploymentEventFromTarget, null);
			} else {
				deploymentService.updateDeploymentStatusAndEvent(deployment, deploymentEventFromTarget, null);
			}
		}
		logger.info("[{}] Successfully received updated event {}", deployment.getUuid(), deploymentEventFromTarget);
		// The event is read back after saving so the caller gets the stored state rather than the
		// object sent from the target.
		return deploymentService.getDeploymentEventByName(deployment.getId(), deploymentEventFromTarget.getName());
	}

	/**
	 * Add deployment portal information from the portals transferred from the target to the deployment on the source.
	 *
	 * @return whether the deployment's portals were replaced
	 */
    private boolean updateDeploymentPortalsOnSource(DeploymentEvent deploymentEventFromTarget, Deployment deploymentOnSource) {
		Set<DeploymentPortal> deploymentPortalsOnTarget =  deploymentEventFromTarget.getDeployment().getDeploymentPortals();
		if (deploymentPortalsOnTarget == null || deploymentPortalsOnTarget.isEmpty()) {
			return false;
		}
		Set<DeploymentPortal> deploymentPortalsOnSource = deploymentOnSource.getDeploymentPortals();

		// Each target portal whose portal UUID matches a source portal takes over that source
		// row's id, so saving updates the existing row rather than inserting a duplicate. Target
		// portals with no match keep their own id.
		for (DeploymentPortal targetPortal : deploymentPortalsOnTarget) {
			for (DeploymentPortal sourcePortal : deploymentPortalsOnSource) {
				if (targetPortal.getPortalUuid().equals(sourcePortal.getPortalUuid())) {
					targetPortal.setId(sourcePortal.getId());
					break;
				}
			}
			// Every target portal is re-parented to the source deployment, matched or not, because
			// the whole set then replaces the source set.
			targetPortal.setDeployment(deploymentOnSource);
		}

		 // The source portal set is swapped wholesale, so a source portal missing from the target
		 // set drops out of the deployment.
		 deploymentOnSource.setDeploymentPortals(deploymentPortalsOnTarget);
		 return true;
	}

	/**
	 * Process the deployment status message at the source environment (initiating environment)
	 * for a transfer operation which originated at the source environment.
	 *
	 * @param deploymentEventFromTarget the deployment event returned from the target
	 * @param targetLogId               the new deployment log object id of the log on target
	 * @return the finished event, or a failed finished event if an error occurred
	 */
	public DeploymentEvent postFinalDeploymentStatusOnSource(DeploymentEvent deploymentEventFromTarget, Long targetLogId) {
		Deployment deployment = deploymentService.get(deploymentEventFromTarget.getDeployment().getUuid());
		// Update the deployment log id to the new log on target
		updateDeploymentLog(deployment, targetLogId);
		// record the deployment event locally
		deploymentService.createDeploymentEvent(deployment, deploymentEventFromTarget, true);
		// When the incoming event is itself FINISHED it has just been stored above, so no second
		// FINISHED event is created, and on failure that event is marked failed instead of a new
		// one being added.
		boolean hasFinishedEventBeenCreatedOnSource = deploymentEventFromTarget.getName().equals(FINISHED);
		String targetName = getConnectedEnvironmentNameForPost(deployment);
		try {
			String requesterUsername = extendedUserService.getUsernameByUuid(deployment.getRequesterUuid());
			deploymentDocumentManager.addUserToAuthorListIfValidDocument(targetLogId, requesterUsername);
			// notify the requester by email
			notifyThatDeploymentFinishedOnSource(deploymentEventFromTarget, deployment, targetName, requesterUsername);
			// create a finished event on the original source instance
			DeploymentEvent deploymentFinishedEvent = DeploymentEvent.successEventBuilder(FINISHED, deployment).build();
			if (!hasFinishedEventBeenCreatedOnSource) {
				deploymentService.createDeploymentEvent(deployment, deploymentFinishedEvent);
			}
			String logMessage = getI18NMessage(NEWS_FINISH_KEY, deploymentDocumentManager.getCurrentConnectedEnvironmentDisplayName());
			deploymentDocumentManager.logDiagnostic(deployment.getUuid(), new Diagnostic(INFO, logMessage), targetLogId);
			return deploymentFinishedEvent;
		} catch (Exception ex) {
			String errorMessage = getI18NMessage(
					NEWS_ERROR_KEY,
					deploymentDocumentManager.getCurrentConnectedEnvironmentDisplayName(),
					ex.getLocalizedMessage());
			deploymentDocumentManager.logDiagnostic(deployment.getUuid(), new Diagnostic(ERROR, ex, errorMessage), targetLogId);
			// provide feedback to the caller that an error occurred
			if (hasFinishedEventBeenCreatedOnSource) {
				return deploymentManager.updateExistingEventToBeFailed(EventName.FINISHED, POST_FINAL_STATUS_ACTION_TEXT, deployment, ex);
			} else {
				return deploymentManager.createFailedDeploymentEvent(EventName.FINISHED, POST_FINAL_STATUS_ACTION_TEXT, deployment, ex);
			}
		} finally {
			// add the footer to the target deployment log
			deploymentDocumentManager.logDeploymentMessage(FINISH_KEY, targetLogId);
		}
	}

	/**
	 * Updates the deployment with the latest deployment log id retrieved from target.
	 * This method deletes the previous deployment log held by the deployment on source.
	 *
	 * @param deployment           the deployment
	 * @param newDeploymentLogDocId the latest deployment log id from target to be stored with the deployment
	 */
	private void updateDeploymentLog(Deployment deployment, Long newDeploymentLogDocId) {
		Long currentDeploymentLogDocId = deployment.getDeploymentLogDocId();
		// The old log document is deleted only when a different one replaces it. If the ids match
		// or no log was set, nothing is deleted.
		if (currentDeploymentLogDocId != null && !currentDeploymentLogDocId.equals(newDeploymentLogDocId)) {
			// delete the deployment log file associated with the deployment on source
			ContentService contentService = deploymentDocumentManager.getLegacyServiceProvider().getContentService();
			// The delete runs as admin and any failure is only logged, so a leftover old log never
			// blocks storing the new log id.
			runAsAdmin(() -> {
				try {
					// The second argument is Boolean.FALSE, passed as-is to the content service
					// delete.
					contentService.delete(currentDeploymentLogDocId, Boolean.FALSE);
				} catch (Exception error) {
					logger.error(String.format("[%s] Cannot delete the old deployment log associated with id - %d: %s",
                            deployment.getUuid(), currentDeploymentLogDocId, error.getMessage()), error);
                }
			});
		}
		// save the new deployment log doc id on the deployment object on source
		deployment.setDeploymentLogDocId(newDeploymentLogDocId);
	}

	/**
	 * Sends out an email to the requester indicating the deployment has finished, if the requester is known.
	 *
	 * @param deploymentEventFromTarget the deployment event from the target instance
	 * @param deployment the deployment object
	 * @param targetName name of the target environment where the incoming deployment happened
	 * @param requesterUsername username of the requester
	 */
	void notifyThatDeploymentFinishedOnSource(DeploymentEvent deploymentEventFromTarget, Deployment deployment, String targetName,
		String requesterUsername) {
		if (requesterUsername != null) {
			sendDeploymentResultEmail(deploymentEventFromTarget, deployment, targetName, requesterUsername, true);
		}
	}

	/**
	 * Sends out an email with the status of the deployment event in the context of a deployment.
	 *
	 * @param terminalDeploymentEvent      the deployment event which ends in a terminal state
	 * @param deployment                   object of the deployment for the event
	 * @param connectedEnvironmentName     name of the connected environment on the other side of the deployment
	 * @param emailRecipientUsername       the username of the email recipient
	 * @param isSourceEnvironment          whether this method was called from the source or target
	 */
	void sendDeploymentResultEmail(DeploymentEvent terminalDeploymentEvent, Deployment deployment, String connectedEnvironmentName, String emailRecipientUsername, boolean isSourceEnvironment) {
		if (emailRecipientUsername == null) {
			logger.warn("Cannot send the email for the event because a recipient user is unknown: {}.", terminalDeploymentEvent);
			return;
		}
		try {
			// Source and target names swap depending on which side sends: on the source, this site
			// is the source and the connected environment is the target; on the target, the
			// reverse.
			String sourceName = isSourceEnvironment ? deploymentEmailer.getSitename() : connectedEnvironmentName;
			String targetName = isSourceEnvironment ? connectedEnvironmentName : deploymentEmailer.getSitename();
			Builder<String, Object> commonProperties = deploymentEmailer.buildCommonEmailProperties(deployment, targetName, sourceName);
			// Only a REJECTED event gets the rejection email. Every other terminal status goes to
			// the completed or failed email.
			if (terminalDeploymentEvent.getStatus() == DeploymentEvent.EventStatus.REJECTED) {
				sendRejectedEmail(terminalDeploymentEvent, deployment, commonProperties, emailRecipientUsername, isSourceEnvironment);
			} else {
				sendCompletedOrFailedEmail(terminalDeploymentEvent, commonProperties, emailRecipientUsername, deployment, isSourceEnvironment);
			}
		} catch (Exception ex) {
			logger.warn(String.format("Unable to send email for event %s.", terminalDeploymentEvent), ex);
		}
	}

	/**
	 * Sends the rejected email to the specific user
	 *
	 * @param terminalDeploymentEvent the rejected event for this deployment
	 * @param deployment the deployment
	 * @param commonProperties the common properties of the email
	 * @param emailRecipientUsername the username of the user to be notified
	 * @param isSourceEnvironment whether this method was called from the source or target
	 * @throws InvalidGroupException
	 * @throws PrivilegeException
	 */
	void sendRejectedEmail(DeploymentEvent terminalDeploymentEvent, Deployment deployment, Builder<String, Object> commonProperties,
		String emailRecipientUsername, boolean isSourceEnvironment) throws InvalidGroupException, PrivilegeException {
		String reviewerDisplayName = getReviewerDisplayName(terminalDeploymentEvent, deployment, isSourceEnvironment);
		Map<String, Object> propertyMap = commonProperties.put(REVIEWER_EMAIL_PROPERTY, reviewerDisplayName)
				.put(REVIEWER_COMMENTS_EMAIL_PROPERTY, terminalDeploymentEvent.getDescription()).build();
		String notificationType;
		// An empty application name selects the minimal-title template. A null or absent name
		// still uses the full template.
		if ("".equals(propertyMap.get("applicationName"))) {
			notificationType = DEPLOYMENT_REVIEWED_REJECTED_MINIMAL_TITLE_NOTIFICATION;
		} else {
			notificationType = DEPLOYMENT_REVIEWED_REJECTED_NOTIFICATION;
		}
		deploymentEmailer.sendEmail(
				ImmutableList.of(),
				ImmutableList.of(emailRecipientUsername),
				REJECTED_SUBJECT,
				MailBody.getModernEmailPath(notificationType),
				propertyMap);
	}

	/**
	 * Returns the display name of the reviewer, or a default name if the reviewer's display name is unknown.
	 *
	 * @param terminalDeploymentEvent the event for this deployment
	 * @param deployment the deployment
	 * @param isSourceEnvironment whether this method is called from a source environment
	 * @return the display name of the reviewer
	 */
	String getReviewerDisplayName(DeploymentEvent terminalDeploymentEvent, Deployment deployment, boolean isSourceEnvironment) {
		String reviewerUuid = terminalDeploymentEvent.getEventPerformerUuid();
		String reviewerDisplayName = isSourceEnvironment
				? getDisplayNameFromRemote(reviewerUuid, deployment)
				: extendedUserService.getUserDisplayNamesByUuids(new String[]{reviewerUuid})[0];
		// Both lookups may give null: the remote one swallows every error and returns null. In
		// that case the email shows the fixed "Reviewer" name.
		return reviewerDisplayName == null ? DEFAULT_REVIEWER_NAME : reviewerDisplayName;
	}

	String getDisplayNameFromRemote(String reviewerUuid, Deployment deployment) {
		try {
			Map<String, String> userDisplayNamesFromRemote = deploymentUserRetriever.getUserDisplayNamesFromRemote(deployment.getRemoteEnvId(),
					Set.of(reviewerUuid));
			return userDisplayNamesFromRemote.get(reviewerUuid);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sends a completed, completed with errors, or failed message to the user
	 *
	 * @param terminalDeploymentEvent the terminal event for this deployment
	 * @param properties the properties of this email
	 * @param emailRecipientUsername the username of the user to send the email to
	 * @param deployment the deployment
	 * @param isSourceEnvironment whether this method was called from a source environment
	 */
	private void sendCompletedOrFailedEmail(DeploymentEvent terminalDeploymentEvent, Builder<String, Object> properties,
		String emailRecipientUsername, Deployment deployment, boolean isSourceEnvironment) throws InvalidGroupException, PrivilegeException {
		// The post-deploy process is added only on the target side, and only for incoming
		// deployments that are not manual. It is added before the builder is built, so it lands in
		// the email properties.
		if (!isSourceEnvironment && isPostDeploymentProcessSupported(deployment)) {
			deploymentNotifierProcessHelper.putPostDeployProcessIfExists(properties, deployment, emailRecipientUsername,
                userProfileService);
		}
		TerminalDeploymentStatusForNotification terminalDeploymentStatusForNotification = getStatusForNotification(deployment, terminalDeploymentEvent);
		Map<String, Object> propertyMap = properties.build();
		// An empty application name selects the minimal-title variant of whichever status template
		// is chosen.
		boolean shouldUseMinimalTitle = "".equals(propertyMap.get("applicationName"));
		String notificationType = getNotificationType(shouldUseMinimalTitle, terminalDeploymentStatusForNotification);
		deploymentEmailer.sendEmail(
				ImmutableList.of(),
				ImmutableList.of(emailRecipientUsername),
				STATUS_UPDATE_SUBJECT,
				MailBody.getModernEmailPath(notificationType),
				propertyMap);
	}

	private enum TerminalDeploymentStatusForNotification {
		COMPLETED,
		COMPLETED_WITH_ERRORS,
		FAILED,
	}

	private TerminalDeploymentStatusForNotification getStatusForNotification(Deployment deployment,
		DeploymentEvent terminalDeploymentEvent) {
		// Outgoing deployments are judged only by the deployment status: COMPLETED, or else
		// completed with errors. They never map to FAILED here.
		if (deployment.isOutgoing()) {
			return deployment.getStatus() == COMPLETED ? TerminalDeploymentStatusForNotification.COMPLETED
					: TerminalDeploymentStatusForNotification.COMPLETED_WITH_ERRORS;
		}
		if (terminalDeploymentEvent.getStatus() == EventStatus.SUCCESSFUL) {
			// This assumes an IMPORTED event exists whenever the terminal event is SUCCESSFUL,
			// since its import details are read without a null check.
			DeploymentEvent importedEvent = deploymentManager.getDeploymentService().getDeploymentEventByName(deployment.getId(), IMPORTED);
			ImportDetails importDetails = importedEvent.getImportDetails();
			if (importDetails != null) {
				// Import details decide the outcome: zero failed objects is COMPLETED, and one or
				// more is COMPLETED_WITH_ERRORS. For example, 3 failed gives
				// COMPLETED_WITH_ERRORS.
				if (importDetails.getNumFailed() == 0) {
					return TerminalDeploymentStatusForNotification.COMPLETED;
				} else {
					return TerminalDeploymentStatusForNotification.COMPLETED_WITH_ERRORS;
				}
			} else {
				// Check for successful Objectless deployments
				if (isObjectlessDeploymentSuccessful(importedEvent)) {
					return TerminalDeploymentStatusForNotification.COMPLETED;
				}
			}
		}
		// Catch-all case for other non-successful statuses
		return TerminalDeploymentStatusForNotification.FAILED;
	}
	
	private String getNotificationType(boolean shouldUseMinimalTitle, TerminalDeploymentStatusForNotification terminalDeploymentStatusForNotification) {
		switch (terminalDeploymentStatusForNotification) {
			case COMPLETED:
				return shouldUseMinimalTitle ? DEPLOYMENT_STATUS_COMPLETED_MINIMAL_TITLE_NOTIFICATION
						: DEPLOYMENT_STATUS_COMPLETED_NOTIFICATION;
			case COMPLETED_WITH_ERRORS:
				return shouldUseMinimalTitle ? DEPLOYMENT_STATUS_COMPLETED_WITH_ERRORS_MINIMAL_TITLE_NOTIFICATION
						: DEPLOYMENT_STATUS_COMPLETED_WITH_ERRORS_NOTIFICATION;
			case FAILED:
				return shouldUseMinimalTitle ? DEPLOYMENT_STATUS_FAILED_MINIMAL_TITLE_NOTIFICATION
				: DEPLOYMENT_STATUS_FAILED_NOTIFICATION;
			default:
				throw new IllegalStateException("Unexpected deployment status when sending completed or failed email");
		}
	}

	private boolean isPostDeploymentProcessSupported(Deployment deployment) {
		Deployment.Type deploymentType = deployment.getType();
		return !deploymentType.isManual() && deploymentType.isIncoming();
	}

	private boolean isObjectlessDeploymentSuccessful(DeploymentEvent importedEvent) {
		EventStatus importedEventActionStatus = importedEvent.getStatus();
		Deployment deployment = importedEvent.getDeployment();
		Long patchFileDoc = deployment.getPatchFileDoc();
		Deployment.Status status = deployment.getStatus();
		// An objectless deployment counts as successful only when the import was skipped or
		// successful, no patch file document is attached, and the deployment is COMPLETED.
		if ((importedEventActionStatus == EventStatus.SKIPPED || importedEventActionStatus == EventStatus.SUCCESSFUL) && (patchFileDoc == null) &&
				(status == COMPLETED)) {
			return true;
		}
		return false;
	}

	private String getConnectedEnvironmentNameForPost(Deployment deployment) {
		try {
			ConnectedEnvironment connectedEnvironment =
					connectedEnvironmentsService.getConnectedEnvironment(deployment.getRemoteEnvId());
			return connectedEnvironment.getName();
		} catch (Exception ignore) {
			// Any failure to read the environment name falls back to the localized
			// unknown-environment label, so the caller always gets a name.
			return getI18NMessage(UNKNOWN_CE_NAME_KEY);
		}
	}

	/**
	 * Consumes a deployment message token and processes it.
	 *
	 * @param deploymentToken Message token object containing the deployment UUID and handler ID.
	 * @param senderType Type of message indicating which method to call.
	 */
	@Override
	public UpdateStatus processDeploymentMessage(DeploymentMessageToken deploymentToken, MessageType senderType) {
		// Only DEPLOYMENT_STATUS_TOPIC_V1 messages are handled. Others report SKIPPED so they are
		// left to other observers.
		if (!supportedMessageTypes.contains(senderType)) { //check message type
			return SKIPPED;
		}
		Deployment deployment = deploymentService.get(deploymentToken.deploymentUuid);
		EventName eventName = EventName.valueOf(deploymentToken.deploymentEventName);
		DeploymentEvent deploymentEvent = deploymentService.getDeploymentEventByName(deployment.getId(), eventName);
		// If the stored event no longer matches what the token names, the message is stale and is
		// skipped without sending anything.
		boolean deploymentEventMatchesExpected = deploymentManager.deploymentEventMatchesExpected(
				deploymentEvent,
				EventName.valueOf(deploymentToken.deploymentEventName),
				null,
				"send the deployment status");
		if (!deploymentEventMatchesExpected) {
			return SKIPPED;
		}
		// The event is linked to the freshly loaded deployment so the handlers below see current
		// deployment data.
		deploymentEvent.setDeployment(deployment);
		if (isDeploymentWithoutConnectedEnvironment(deployment)) {
			// External and manual deployments have no connected environment to send to, so the message is only logged
			return logDeploymentMessageForNonDirectDeployment(deploymentToken, deployment, deploymentEvent);
		} else {
			return sendDeploymentMessageToConnectedEnvironment(deploymentToken, deployment, deploymentEvent);
		}

	}

	private boolean isDeploymentWithoutConnectedEnvironment(Deployment deployment) {
		Type deploymentType = deployment.getType();
		return deploymentType.isExternal() || deploymentType.isManual();
	}

	private UpdateStatus logDeploymentMessageForNonDirectDeployment(DeploymentMessageToken deploymentToken,
		Deployment deployment, DeploymentEvent deploymentEvent) {
		// The handler id is compared by reference, so it must be one of the DeploymentHandlerType
		// constants.
		if (deploymentToken.handlerId == DeploymentHandlerType.STATUS_HANDLER_ID) {
			deploymentDocumentManager.logDeploymentMessage(STATUS_START_MESSAGE_KEY,
					deployment.getDeploymentLogDocId(),
					deployment.getVersionId());
			String logMessage = getI18NMessage(POST_SKIPPED_KEY, deploymentEvent.getStatus().name());
			deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(INFO, logMessage));
			deploymentDocumentManager.logDeploymentMessage(FINISH_KEY, deployment.getDeploymentLogDocId(), deployment
					.getVersionId());
		} else if (deploymentToken.handlerId == DeploymentHandlerType.UPDATE_HANDLER_ID
				|| deploymentToken.handlerId == DeploymentHandlerType.UPDATE_WITH_CONTENT_HANDLER_ID) {
			String logMessage = getI18NMessage(EVENT_UPDATE_SKIPPED_KEY,
					deploymentEvent.getName().name(),
					deploymentEvent.getStatus().name());
			logger.warn(MESSAGE_WITH_UUID, deployment.getUuid(), logMessage);
		} else {
			String errorMessage = getI18NMessage(HANDLER_ID_ERROR_KEY, deploymentToken.handlerId.getHandlerId());
			deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(WARN, errorMessage));
		}
		return SUCCESS;
	}

	private UpdateStatus sendDeploymentMessageToConnectedEnvironment(DeploymentMessageToken deploymentToken, 
		Deployment deployment, DeploymentEvent deploymentEvent) {
		if (deploymentToken.handlerId == DeploymentHandlerType.STATUS_HANDLER_ID) {
			sendDeploymentResult(deployment, deploymentEvent);
		} else if (deploymentToken.handlerId == DeploymentHandlerType.UPDATE_HANDLER_ID
				|| deploymentToken.handlerId == DeploymentHandlerType.UPDATE_WITH_CONTENT_HANDLER_ID) {
			sendDeploymentUpdate(deployment, deploymentEvent, 
					deploymentToken.handlerId == DeploymentHandlerType.UPDATE_WITH_CONTENT_HANDLER_ID);
		} else {
			String errorMessage = getI18NMessage(HANDLER_ID_ERROR_KEY, deploymentToken.handlerId.getHandlerId());
			deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(WARN, errorMessage));
			sendDeploymentResult(deployment, deploymentEvent);
		}
		return SUCCESS;
	}

	/**
	 * Return the set of message types that this observer supports.
	 */
	@Override
	public Set<MessageType> getSupportedMessageTypes() {
		return supportedMessageTypes;
	}

	/**
	 * Sends the stored deployment status to the connected environment.
	 *
	 * @param deployment the deployment we want to send the status for
	 */
	private void sendDeploymentResult(Deployment deployment, DeploymentEvent deploymentEvent) {
		deploymentDocumentManager.logDeploymentMessage(STATUS_START_MESSAGE_KEY,
				deployment.getDeploymentLogDocId(),
				deployment.getVersionId());
		
		// The unknown-environment label is set before the try block so that the error message
		// still has a name if the environment lookup itself fails.
		String sourceName = getI18NMessage(UNKNOWN_CE_NAME_KEY);
		try {
			ConnectedEnvironment connectedEnvironment = connectedEnvironmentsService.getConnectedEnvironment(deployment.getRemoteEnvId());
			sourceName = DeploymentDocumentManager.getConnectedEnvironmentDisplayName(connectedEnvironment);
			String logMessage = getI18NMessage(POST_START_KEY, sourceName);
			deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(INFO, logMessage));
			HttpEntity outgoingMessage = deploymentStatusMessageHandler.createHttpRequest(
					new DeploymentStatusRequest(deploymentEvent, deployment.getDeploymentLogDocId()),
					deployment.getRemoteEnvId());
			HttpResponse response = connectedEnvironmentsService.makeFeatureRequest(
					deployment.getRemoteEnvId(),
					deploymentStatusMessageHandler.getHandlerId(),
					outgoingMessage);
			DeploymentEvent deploymentStatusEvent = deploymentStatusMessageHandler.processHttpResponse(response);
			deploymentStatusEvent.setDeployment(deployment);
			// A non-successful reply from the remote side is logged as a warning only. A failed
			// STATUS_QUEUED event is recorded only when an exception is thrown.
			if (deploymentStatusEvent.getStatus() == EventStatus.SUCCESSFUL) {
				logMessage = getI18NMessage(POST_FINISH_SUCCESS_KEY, sourceName);
				deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(INFO, logMessage));
			} else {
				String eventStatusName = getI18NMessage(DeploymentEvent.getInternationalizedStatusKey(
						deploymentStatusEvent.getStatus()));
				logMessage = getI18NMessage(POST_FINISH_FAILURE_KEY, sourceName, eventStatusName);
				deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(WARN, logMessage));
			}
		} catch (Exception e) {
			String errorMessage = getI18NMessage(POST_ERROR_KEY, sourceName, e.getLocalizedMessage());
			deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(ERROR, e, errorMessage));
			deploymentManager.createFailedDeploymentEvent(EventName.STATUS_QUEUED, "sent the deployment status", deployment, e);
		} finally {
			// The footer is always written, success or failure, closing the status section opened
			// at the start.
			deploymentDocumentManager.logDeploymentMessage(FINISH_KEY, deployment.getDeploymentLogDocId());
		}
	}

	private String getI18NMessage(String key, Object... replacementValues) {
		// Every message is localized in the deployment log's locale, not the current user's, so
		// log text matches the log it is written to.
		return ResourceFromBundleAppianInternal.getInternationalizedValue("text.java.com.torneno.core.design-deployments.resources",
				key, deploymentDocumentManager.getDeploymentLogLocale(), replacementValues);
	}
	
	private void sendDeploymentUpdate(Deployment deployment, DeploymentEvent deploymentEvent, boolean includePortalInfo) {
		// The fallback name means the error log line below still names an environment if the
		// lookup fails.
		String sourceName = getI18NMessage(UNKNOWN_CE_NAME_KEY);
		try {
			ConnectedEnvironment connectedEnvironment = connectedEnvironmentsService.getConnectedEnvironment(deployment.getRemoteEnvId());
			sourceName = DeploymentDocumentManager.getConnectedEnvironmentDisplayName(connectedEnvironment);
			String logMessage = getI18NMessage(EVENT_UPDATE_START_KEY,
					deploymentEvent.getName().name(),
					deploymentEvent.getStatus().name(),
					sourceName);
			logger.info(MESSAGE_WITH_UUID, deployment.getUuid(), logMessage);
			HttpEntity outgoingMessage = createHttpRequestForUpdate(deploymentEvent, deployment.getRemoteEnvId(), includePortalInfo);
			HttpResponse response = connectedEnvironmentsService.makeFeatureRequest(
					deployment.getRemoteEnvId(),
					deploymentUpdateMessageHandler.getHandlerId(),
					outgoingMessage);
			DeploymentEvent acknowledgedEventFromSource = deploymentUpdateMessageHandler.processHttpResponse(response);
			acknowledgedEventFromSource.setDeployment(deployment);
			if (acknowledgedEventFromSource.getStatus() == EventStatus.SUCCESSFUL) {
				logMessage = getI18NMessage(EVENT_UPDATE_FINISH_SUCCESS_KEY,
						deploymentEvent.getName().name(),
						deploymentEvent.getStatus().name(),
						sourceName);
				logger.info(MESSAGE_WITH_UUID, deployment.getUuid(), logMessage);
			} else {
				String eventStatusName = getI18NMessage(DeploymentEvent.getInternationalizedStatusKey(
						acknowledgedEventFromSource.getStatus()));
				logMessage = getI18NMessage(EVENT_UPDATE_FINISH_FAILURE_KEY,
						deploymentEvent.getName().name(),
						deploymentEvent.getStatus().name(),
						sourceName,
						eventStatusName);
				logger.warn(MESSAGE_WITH_UUID, deployment.getUuid(), logMessage);
			}
		} catch (Exception e) {
			String errorMessage = getI18NMessage(
					EVENT_UPDATE_ERROR_KEY,
					deploymentEvent.getName().name(),
					deploymentEvent.getStatus().name(),
					sourceName,
					e.getLocalizedMessage());
			logger.error(String.format("[%s] %s", deployment.getUuid(), errorMessage), e);
		}
	}

	private HttpEntity createHttpRequestForUpdate(DeploymentEvent deploymentEvent,  Long remoteEnvId, boolean includePortalInfo) {
		return deploymentUpdateMessageHandler.createHttpRequest(
				includePortalInfo?new DeploymentEventWithContent(deploymentEvent):deploymentEvent,
				remoteEnvId);
	}

	public DeploymentStatusMessageHandler getDeploymentStatusMessageHandler() {
		return deploymentStatusMessageHandler;
	}

	public DeploymentUpdateMessageHandler getDeploymentUpdateMessageHandler() {
		return deploymentUpdateMessageHandler;
	}

	/**
	 * Returns the delivery priority of this observer.
	 * @return deliveryPriority
	 */
	@Override
	public DeliveryPriority getDeliveryPriority() {
		// LOW priority means the agent may deliver to this observer after higher-priority
		// observers.
		return DeliveryPriority.LOW;
	}

	/**
	 * This setter is used for testing purposes so that we can replace the private logger field in the deploymentNotifier instance with a mock.
	 * @param localLogger Mock logger.
	 */
	void setLogger(Logger localLogger) {
		this.logger = localLogger;
	}
}
