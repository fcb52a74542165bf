/*
 * Coordinates deployment packages between this environment and its connected environments. It
 * registers itself with a message agent as the observer of three deployment topics, loads the
 * deployment named in each message, and passes it to a pipeline resolver that is registered once
 * after construction; if that step throws a message exception, the deployment is failed. For
 * remote checks (trust, DDL and plug-in permissions, audit lookups) it sends feature requests
 * through handlers built in the constructor around one shared transit marshaller. Failures become
 * error codes on deployment events stored through the deployment service. It also enforces
 * external deployment limits, validates deployment contents and builds reusable copies of
 * deployments.
 */
package com.torneno.designdeployments.manager;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentCommunicationException;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.connectedenvironments.EnvironmentTimeoutException;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.core.expr.fn.designer.GenerateUuidFunction;
import com.torneno.designdeployments.apps.DeploymentAppParser;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageSender.MessageType;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.DeploymentMessageAgent;
import com.torneno.designdeployments.core.observer.MessageObserver;
import com.torneno.designdeployments.data.DeploymentPluginPackager;
import com.torneno.designdeployments.data.DeploymentPluginRetriever;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.durability.ExternalLoadKafkaController;
import com.torneno.designdeployments.exception.DeploymentException;
import com.torneno.designdeployments.exception.DeploymentMessageException;
import com.torneno.designdeployments.messaging.DeploymentAuditInfo;
import com.torneno.designdeployments.messaging.DeploymentDdlPermissionCheckMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentPluginPermissionCheckMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentRequestMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentTrustCheckMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUuidToUserEmailMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUuidToUsernameBatchMessageHandler;
import com.torneno.designdeployments.messaging.DeploymentUuidToUsernameMessageHandler;
import com.torneno.designdeployments.messaging.GetAuditInfoByAuditUuidMessageHandler;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.designdeployments.monitoring.DplAuditingMetricsCollector;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentPackage;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.ImportFacadeException;
import com.torneno.ix.ImportLockHelperUtility;
import com.torneno.ix.portals.ImportLockHelper;
import com.torneno.object.query.converter.UserGroupConverterToUuid;
import com.torneno.portal.featuretoggle.PortalFeatureTogglesSpringConfig;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.cfg.DesignDeploymentConfiguration;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.personalization.UserProfileService;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NoHttpResponseException;
import org.hibernate.exception.SQLGrammarException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides a single point of entry for conducting Deployments via Kafka and
 * Connected Environments.
 */
public class DeploymentManager implements MessageObserver {
  private static final Logger LOG = LoggerFactory.getLogger(DeploymentManager.class);
  /**
   * Metric target keys. Within this class only TARGET_FAILED is recorded, by logFailedEvent, and
   * only for incoming deployments.
   */
  public static final String TARGET_WARNINGS_DEPLOYING = "deploymentMgr.appContext.warningsDeploying";
  public static final String TARGET_ERRORS_DEPLOYING = "deploymentMgr.appContext.errorsDeploying";
  public static final String TARGET_NUM_REQUESTED = "deploymentMgr.appContext.objectsAttempted";
  public static final String TARGET_NUM_DEPLOYED = "deploymentMgr.appContext.objectsDeployed";
  public static final String TARGET_COMPLETED = "deploymentMgr.appContext.deploymentCompleted";
  public static final String TARGET_FAILED = "deploymentMgr.appContext.deploymentFailed";
  public static final String TARGET_ROLLED_BACK = "deploymentMgr.appContext.deploymentRolledBack";
  /**
   * Passed as the custom timeout for audit-info feature requests; its unit is whatever
   * makeFeatureRequestWithCustomTimeout expects.
   */
  private static final int GET_AUDIT_INFO_TIMEOUT = 5000;
  /**
   * Shared collector; here it only counts audit lookups that end in an
   * EnvironmentTimeoutException.
   */
  private static final DplAuditingMetricsCollector DPL_AUDITING_METRICS_COLLECTOR = DplAuditingMetricsCollector.DPL_AUDITING_METRICS_COLLECTOR;

  /**
   * Compared with a strict greater-than: 20 active external deployments are still accepted, and 21
   * reach the limit.
   */
  private static final int ACTIVE_INCOMING_EXTERNAL_DEPLOYMENT_LIMIT = 20;
  /**
   * Compared with greater-or-equal: 49 undelivered exports are accepted, and 50 reach the limit.
   */
  private static final int REQUESTED_OUTGOING_EXTERNAL_DEPLOYMENT_LIMIT = 50;

  public static final int EXPECTED_EXTERNAL_DEPLOYMENT_APPS_COUNT = 1;

  // Set of message types that are supported for deployment
  private final Set<MessageType> supportedMessageTypes = Stream.of(MessageType.DEPLOYMENT_IMPORT_TOPIC_V1,
      MessageType.DEPLOYMENT_EXPORT_FROM_MANUAL_TOPIC_V1, MessageType.DEPLOYMENT_EXPORT_FROM_EXTERNAL_API_TOPIC_V1)
      .collect(Collectors.toSet());

  private final ConnectedEnvironmentsService connectedEnvironmentsService;
  private final UserProfileService userProfileService;
  private final DeploymentDocumentManager deploymentDocumentManager;
  private final DeploymentRequestMessageHandler deploymentRequestMessageHandler;
  private final DeploymentTrustCheckMessageHandler deploymentTrustCheckMessageHandler;
  private final DeploymentDdlPermissionCheckMessageHandler deploymentDdlPermissionCheckMessageHandler;
  private final DeploymentPluginPermissionCheckMessageHandler deploymentPluginPermissionCheckMessageHandler;
  private final DeploymentUuidToUsernameMessageHandler deploymentUuidToUsernameMessageHandler;
  private final DeploymentUuidToUsernameBatchMessageHandler deploymentUuidToUsernameBatchMessageHandler;
  private final DeploymentUuidToUserEmailMessageHandler deploymentUuidToUserEmailMessageHandler;
  private final DesignDeploymentConfiguration designDeploymentConfiguration;
  private final UserGroupConverterToUuid userGroupConverterToUuid;
  private final DeploymentService deploymentService;
  // Set once through registerPipelineResolver.
  private DeploymentPipelineResolver deploymentPipelineResolver = null;
  private final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller;
  private final DeploymentPluginRetriever deploymentPluginRetriever;
  private final DeploymentMessageAgent deploymentMessageAgent;
  private final GetAuditInfoByAuditUuidMessageHandler auditInfoMessageHandler;
  private final FeatureToggleClient featureToggleClient;
  private final ImportLockHelperUtility importLockHelperUtility;
  private final ExternalLoadKafkaController externalLoadKafkaController;

  /**
   * Stores the collaborators and builds every feature message handler around the same transit
   * marshaller. Registering this instance with the message agent is the last step, so all final
   * fields are assigned before the agent holds a reference to it.
   */
  public DeploymentManager(
      DeploymentDocumentManager deploymentDocumentManager,
      ConnectedEnvironmentsService connectedEnvironmentsService,
      DesignDeploymentConfiguration designDeploymentConfiguration,
      UserProfileService userProfileService,
      DeploymentService deploymentService,
      UserGroupConverterToUuid userGroupConverterToUuid,
      DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller,
      DeploymentAppParser deploymentAppParser,
      DeploymentPluginRetriever deploymentPluginRetriever,
      DeploymentMessageAgent deploymentMessageAgent,
      FeatureToggleClient featureToggleClient,
      ImportLockHelperUtility importLockHelperUtility,
      ExternalLoadKafkaController externalLoadKafkaController) {
    this.connectedEnvironmentsService = connectedEnvironmentsService;
    this.deploymentDocumentManager = deploymentDocumentManager;
    this.designDeploymentConfiguration = designDeploymentConfiguration;
    this.deploymentService = deploymentService;
    this.userGroupConverterToUuid = userGroupConverterToUuid;
    this.userProfileService = userProfileService;
    this.deploymentPluginRetriever = deploymentPluginRetriever;
    this.deploymentMessageAgent = deploymentMessageAgent;
    this.featureToggleClient = featureToggleClient;
    this.importLockHelperUtility = importLockHelperUtility;
    this.externalLoadKafkaController = externalLoadKafkaController;
    this.deploymentVersionedTransitMarshaller = deploymentVersionedTransitMarshaller;

    // Only the request handler also needs the document manager and the app parser; the other
    // handlers take just the marshaller.
    this.deploymentRequestMessageHandler = new DeploymentRequestMessageHandler(this.deploymentDocumentManager,
        deploymentVersionedTransitMarshaller, deploymentAppParser);

    this.deploymentTrustCheckMessageHandler = new DeploymentTrustCheckMessageHandler(deploymentVersionedTransitMarshaller);

    this.deploymentUuidToUsernameMessageHandler = new DeploymentUuidToUsernameMessageHandler(deploymentVersionedTransitMarshaller);

    this.deploymentUuidToUsernameBatchMessageHandler = new DeploymentUuidToUsernameBatchMessageHandler(deploymentVersionedTransitMarshaller);

    this.deploymentUuidToUserEmailMessageHandler = new DeploymentUuidToUserEmailMessageHandler(deploymentVersionedTransitMarshaller);

    this.deploymentDdlPermissionCheckMessageHandler = new DeploymentDdlPermissionCheckMessageHandler(deploymentVersionedTransitMarshaller);

    this.deploymentPluginPermissionCheckMessageHandler = new DeploymentPluginPermissionCheckMessageHandler(deploymentVersionedTransitMarshaller);

    this.auditInfoMessageHandler = new GetAuditInfoByAuditUuidMessageHandler(deploymentVersionedTransitMarshaller);
    // From here on the agent can deliver messages for the topics in supportedMessageTypes. Until
    // registerPipelineResolver runs, those messages are answered with SKIPPED.
    this.deploymentMessageAgent.addMessageObserver(this);
  }

  /**
   * Registers the pipeline resolver. It can be registered only once.
   *
   * @param resolver
   */
  public void registerPipelineResolver(DeploymentPipelineResolver resolver) {
    // A second registration throws instead of replacing the resolver, so the resolver seen by
    // processDeploymentMessage cannot change once set.
    if (deploymentPipelineResolver != null) {
      throw new IllegalStateException("DeploymentPipelineResolver was already registered: " + deploymentPipelineResolver);
    }
    deploymentPipelineResolver = resolver;
  }

  /**
   * Once the kafka message is sent it is executed here.
   */
  @Override
  public UpdateStatus processDeploymentMessage(DeploymentMessageToken messageToken, MessageType senderType) {
    // SKIPPED is returned when no resolver is registered yet or the topic is not one of the three
    // supported ones. Every other path returns SUCCESS, even when the event failed or was not
    // executed.
    if (deploymentPipelineResolver == null || !supportedMessageTypes.contains(senderType)) {
      return UpdateStatus.SKIPPED;
    }

    // The deployment is looked up by the uuid carried in the message token.
    Deployment deployment = deploymentService.get(messageToken.deploymentUuid);
    boolean executionStatus = false;

    // The lock applies only to incoming deployments while the portal auto-publish toggle is on.
    // For outgoing deployments, or with the toggle off, getLockHelper(false) is still called and
    // the result is closed by the try-with-resources.
    boolean shouldApplyAutoPublishingLock = !deployment.isOutgoing() &&
        PortalFeatureTogglesSpringConfig.isPortalsEnabledForAutoPublish(featureToggleClient);
    // In the context of auto-publishing for incoming deployment, apply lock around the
    // auto publishing execution so that deployed portal will be ignored from auto publishing
    try (
        ImportLockHelper closeableLockHelper = importLockHelperUtility
            .getLockHelper(shouldApplyAutoPublishingLock)) {
      // The resolver returns whether it actually ran the next automatic event; that result only
      // decides which log line is written below.
      executionStatus = deploymentPipelineResolver.executeNextAutoEventAction(deployment, messageToken);
      // The deployed portals are handed to the helper while it is still open, so they are set
      // before the lock is released at the end of the try block.
      if (shouldApplyAutoPublishingLock) {
        setPortalsToIgnoreForAutoPublishing(closeableLockHelper, deployment.getDeploymentPortalsAsUuids());
      }
    } catch (final DeploymentMessageException e) {
      // On a DeploymentMessageException the deployment gets a failed FINISHED event and
      // executionStatus stays false. Any other exception propagates to the caller.
      failDeployment(messageToken.deploymentUuid, e);
    }

    if (executionStatus) {
      LOG.info("[{}] Successfully executed the '{}' event.", deployment.getUuid(), messageToken.deploymentEventName);
    } else {
      LOG.warn("[{}] The '{}' event was not executed.", deployment.getUuid(), messageToken.deploymentEventName);
    }

    // Delivery is reported as handled whatever the outcome of the event; failures are recorded on
    // the deployment, not in this status.
    return MessageObserver.UpdateStatus.SUCCESS;
  }

  /*
   * Used when auto publishing after a deployment.
   */
  private void setPortalsToIgnoreForAutoPublishing(ImportLockHelper lockHelper, Set<String> deploymentPortalUuids) {
    // Does nothing when either the helper or the uuid set is null.
    if (lockHelper != null && deploymentPortalUuids != null) {
      lockHelper.setPortalsToIgnore(deploymentPortalUuids);
    }
  }

  /**
   * Needed to support MessageObserver interface implementation.
   */
  @Override
  public Set<MessageType> getSupportedMessageTypes() {
    // Returns the field itself, the same set used by processDeploymentMessage to accept or skip
    // topics.
    return supportedMessageTypes;
  }

  /*
   * Used when we send deployment to remote environments using kafka push notifications
   * @param messageType representing kafka producer topic used in deployment process
   * @return MessageSender for selected kafka topic
   */
  public DeploymentMessageSender getDeploymentMessageSender(final MessageType messageType) {
    // Each topic maps to its own sender, which the agent owns.
    return deploymentMessageAgent.getDeploymentMessageSender(messageType);
  }

  public DeploymentMessageAgent getDeploymentMessageAgent() {
    return deploymentMessageAgent;
  }

  public DeploymentDocumentManager getDeploymentDocumentManager() {
    return deploymentDocumentManager;
  }

  public ConnectedEnvironmentsService getConnectedEnvironmentsService() {
    return connectedEnvironmentsService;
  }

  public DeploymentService getDeploymentService() {
    return deploymentService;
  }

  public DeploymentVersionedTransitMarshaller getDeploymentVersionedTransitMarshaller() {
    return deploymentVersionedTransitMarshaller;
  }

  public String getDeploymentUsername() {
    // Resolves the configured deployment user's uuid through a single-element lookup of active
    // user names.
    final String deploymentUserUuid = designDeploymentConfiguration.getDeploymentUserUuid();
    String userName = userGroupConverterToUuid.getActiveUserNamesFromUuids(ImmutableSet.of(deploymentUserUuid))
        .get(deploymentUserUuid);
    // The uuid is missing from the result map when no active user has it, for example a
    // deactivated account; the name "Administrator" is then returned instead.
    if (userName == null) {
      userName = "Administrator";
      LOG.warn("Unable to find active user with uuid : {}. User most likely is deactivated. Falling back to Administrator.",
          deploymentUserUuid);
    }
    return userName;
  }

  /*
   * Gets currently active deployment requests from external systems
   *
   * @return boolean true if we have reached the limit error otherwise false
   */
  public boolean isLimitOfIncomingExternalDeploymentsReached() {
    // The count is read with admin rights, so the result does not depend on the calling user's
    // permissions.
    int totalActiveDeployments = runAsAdmin(deploymentService::getActiveExternalDeploymentsCount);
    // Example: 21 active deployments give 21 > 20, so this returns true and a new external
    // deployment is rejected; 20 gives false.
    boolean isLimited = totalActiveDeployments > ACTIVE_INCOMING_EXTERNAL_DEPLOYMENT_LIMIT;

    if (isLimited) {
      LOG.warn("The number of active external deployments is {}. The limit is reached, and a new external deployment will be rejected.",
          totalActiveDeployments);
    } else if (LOG.isDebugEnabled()) {
      LOG.debug("The number of active external deployments is {}.", totalActiveDeployments);
    }

    return isLimited;
  }

  /*
   * Gets currently requested but incomplete outbound deployment requests from external systems
   *
   * @return boolean true if we have reached the limit error otherwise false
   */
  public boolean isLimitOfOutgoingExternalDeploymentsReached() {
    // Reads the controller's undelivered message count with admin rights; -1 is its answer when
    // the count cannot be determined.
    long totalRequestedExports = runAsAdmin(externalLoadKafkaController::getUndeliveredMessageCount);

    // An unknown count does not block the export: the method returns false and only a warning is
    // logged.
    if (totalRequestedExports == -1L) {
      // The undelivered message count could not be determined, so the export is not rejected
      LOG.warn(
          "Cannot determine the number of requested incomplete external exports because the Kafka Topic is not reachable.",
          totalRequestedExports);
      return false;
    }

    // Example: 50 undelivered exports give 50 >= 50, so this returns true; 49 gives false.
    boolean isLimited = totalRequestedExports >= REQUESTED_OUTGOING_EXTERNAL_DEPLOYMENT_LIMIT;

    if (isLimited) {
      LOG.warn("The number of requested incomplete external exports is {}. The limit is reached, and a new external export will be rejected.",
          totalRequestedExports);
    } else if (LOG.isDebugEnabled()) {
      LOG.info("The number of requested incomplete external exports is {}.", totalRequestedExports);
    }

    return isLimited;
  }

  /**
   * Fail a deployment and create a deployment event with a given error.
   *
   * @param eventName The event name for the error that occurred.
   * @param action The action that was being performed during the error.
   * @param deployment The failed deployment.
   * @param error The exception encountered.
   * @return DeploymentEvent The deployment event to be stored in DB.
   */
  public DeploymentEvent createFailedDeploymentEvent(final DeploymentEvent.EventName eventName, final String action,
      final Deployment deployment, final Exception error) {
    // Builds a new FAILED event for the given name, with the deployment's requester as performer,
    // rather than looking for an existing one.
    DeploymentEvent deploymentFailedEvent = new DeploymentEvent.DeploymentEventBuilder()
        .setName(eventName)
        .setStatus(DeploymentEvent.EventStatus.FAILED)
        .setDeployment(deployment)
        .setEventPerformerUuid(deployment.getRequesterUuid())
        .build();

    // The error code must be set before logFailedEvent, which logs the event's error code.
    updateDeploymentEventWithError(deploymentFailedEvent, error);
    // The event is stored only if the deployment itself has a database id; for an unsaved
    // deployment the event is just logged and returned.
    if (deployment.getId() != null) {
      this.deploymentService.createDeploymentEvent(deployment, deploymentFailedEvent);
    }
    logFailedEvent(action, deployment, error, deploymentFailedEvent);
    return deploymentFailedEvent;
  }

  /**
   * Fail a deployment and update a deployment event with a given error for the provided event name.
   *
   * @param eventName The event name for the error that occurred.
   * @param action The action that was being performed during the error.
   * @param deployment The failed deployment.
   * @param error The exception encountered.
   * @return DeploymentEvent The deployment event to be stored in DB.
   */
  public DeploymentEvent updateExistingEventToBeFailed(final DeploymentEvent.EventName eventName, final String action,
      final Deployment deployment, final Exception error) {
    // Loads the event already stored under eventName for this deployment and marks it failed in
    // place, instead of adding a second event with the same name.
    DeploymentEvent deploymentFailedEvent = this.deploymentService.getDeploymentEventByName(deployment.getId(), eventName);
    deploymentFailedEvent.setStatus(DeploymentEvent.EventStatus.FAILED);
    deploymentFailedEvent.setEventPerformerUuid(deployment.getRequesterUuid());

    updateDeploymentEventWithError(deploymentFailedEvent, error);
    // Saves the changed event together with the deployment's status in one service call.
    this.deploymentService.updateDeploymentStatusAndEvent(deployment, deploymentFailedEvent, null);
    logFailedEvent(action, deployment, error, deploymentFailedEvent);
    return deploymentFailedEvent;
  }

  /**
   * Method that fails a deployment when the error happens outside the normal processing
   * So we do not need to create a DeploymentEvent before because will happen that we do not know
   * which event failed.
   *
   * @param deploymentUuid
   * @param error
   */
  private void failDeployment(final String deploymentUuid, final Exception error) {
    // The deployment is reloaded by uuid because only the uuid is known at this point.
    final Deployment deployment = deploymentService.get(deploymentUuid);

    // With no deployment there is nothing to attach an event to, so the error is only logged.
    if (deployment == null) {
      LOG.error(String.format("Unknown deployment with '%s' has failed to execute a next action with the error: %s",
          deploymentUuid, error.getMessage()), error);
    } else {
      // The failure is recorded as a failed FINISHED event, because the event that actually failed
      // is not known here.
      createFailedDeploymentEvent(DeploymentEvent.EventName.FINISHED, "execute next action", deployment, error);
    }
  }

  /**
   * Fails a deployment event with a given error.
   *
   * @param deploymentFailedEvent The failed deployment event to update (may be an existing event or not have an ID if new event)
   * @param action The action that was being performed during the error.
   * @param deployment The failed deployment.
   * @param error The exception encountered.
   * @return DeploymentEvent The deployment event to be stored in DB.
   */
  public DeploymentEvent updateFailedDeploymentEvent(final DeploymentEvent deploymentFailedEvent, final String action,
      final Deployment deployment, final Exception error) {
    // The caller supplies the event, which may already be stored or may be new.
    deploymentFailedEvent.setStatus(DeploymentEvent.EventStatus.FAILED);

    updateDeploymentEventWithError(deploymentFailedEvent, error);
    // A stored event is updated together with the deployment. A new event is not saved; only the
    // deployment's status is set to FAILED, and only if the deployment has an id. If neither has
    // an id, the failure is just logged.
    if (deploymentFailedEvent.getId() != null) {
      this.deploymentService.updateDeploymentStatusAndEvent(deployment, deploymentFailedEvent, null);
    } else if (deployment.getId() != null) {
      this.deploymentService.updateDeploymentStatus(deployment, Deployment.Status.FAILED);
    }
    logFailedEvent(action, deployment, error, deploymentFailedEvent);
    return deploymentFailedEvent;
  }

  /**
   * Fixed data-model version; resolveDeploymentVersionId falls back to it for outgoing deployments
   * that have no stored version.
   */
  public int getCurrentDeploymentVersionId() {
    // Version of the DPL data model
    return 2;
  }

  // Uses the deployment's stored version; otherwise the current version for outgoing deployments,
  // or the version resolved for the remote environment for incoming ones
  public int resolveDeploymentVersionId(Deployment deployment) {
    // Example: a stored version 3 is returned as 3. With no stored version, an outgoing deployment
    // gets 2, and an incoming one gets the version resolved for its remote environment, narrowed
    // to int.
    Integer versionID = deployment.getVersionId();

    if (versionID == null) {
      if (deployment.isOutgoing()) {
        versionID = getCurrentDeploymentVersionId();
      } else {
        versionID = (int) deploymentVersionedTransitMarshaller.resolveConnectedEnvVersionId(deployment.getRemoteEnvId());
      }
    }

    return versionID;
  }

  private void logFailedEvent(final String action, final Deployment deployment, final Exception error,
      final DeploymentEvent deploymentFailedEvent) {
    // Uses the error code already set on the event, so callers must run
    // updateDeploymentEventWithError first.
    LOG.error(String.format("[%s] Failed to %s the deployment patch:%nError Code: %s%nError Message: %s",
        deployment.getUuid(), action, deploymentFailedEvent.getErrorCode(), error.getLocalizedMessage()), error);

    // All incoming deployments including externals.
    if (deployment.getType() == Deployment.Type.INCOMING
        || deployment.getType() == Deployment.Type.INCOMING_FROM_EXTERNAL_SYSTEM) {
      // Outgoing failures are logged but not counted in the failure metric.
      ProductMetricsAggregatedDataCollector.recordData(TARGET_FAILED);
    }
  }

  /**
   * Checks if a given deployment event matches the expected name and status
   * @param actualDeploymentEvent The actual deployment event.
   * @param expectedEventName The expected event name.
   * @param expectedEventStatus The expected event status (if null, then is not checked)
   * @param actionToLog The action that should be logged on failure.
   * @return Whether the deployment event matches the expected data.
   */
  public boolean deploymentEventMatchesExpected(final DeploymentEvent actualDeploymentEvent,
      final DeploymentEvent.EventName expectedEventName, final DeploymentEvent.EventStatus expectedEventStatus,
      String actionToLog) {
    // The name must always match, but the status is compared only when an expected status is
    // given. Example: expecting FINISHED with a null status matches a FINISHED event in any
    // status.
    if (actualDeploymentEvent.getName().equals(expectedEventName)
        && (expectedEventStatus == null || expectedEventStatus == actualDeploymentEvent.getStatus())) {
      return true;
    }

    // A mismatch is never thrown; it is logged with the actual event and the expected name, and
    // false is returned.
    LOG.warn(
        "[{}] Cannot {} the deployment package because the actual event:\n"
            + "{}\n does not correspond to the expected event:\n{}",
        actualDeploymentEvent.getDeployment().getUuid(), actionToLog, actualDeploymentEvent,
        expectedEventName.name());
    return false;
  }

  /**
   * Asks the remote environment, through the trust-check feature handler, whether it accepts
   * direct deployments. Any exception along the way, including a failed environment lookup, is
   * logged and leaves the answer false.
   */
  public boolean areDeploymentsTrusted(final Long remoteEnvId) {
    // Invoke feature calls to check if remote environment allows direct
    // deployments
    AtomicBoolean isTrustedFlag = new AtomicBoolean(false);
    try {
      final ConnectedEnvironment connectedEnvironment = connectedEnvironmentsService
          .getConnectedEnvironment(remoteEnvId);

      LOG.info("Start the sending of the trust check to the connected environment '{}' ...", connectedEnvironment.getName());

      // The initial false flag goes into the request. The flag that is returned is the one
      // produced by processHttpResponse below.
      final HttpEntity outgoingMessage = deploymentTrustCheckMessageHandler.createHttpRequest(isTrustedFlag, remoteEnvId);
      final HttpResponse response = connectedEnvironmentsService.makeFeatureRequest(remoteEnvId,
          deploymentTrustCheckMessageHandler.getHandlerId(), outgoingMessage);
      // This replaces the local flag with the handler's parsed answer before the status code is
      // checked.
      isTrustedFlag = deploymentTrustCheckMessageHandler.processHttpResponse(response);
      int httpStatus = response.getStatusLine().getStatusCode();
      // A non-200 status only changes the log level; the method still returns whatever
      // processHttpResponse produced.
      if (httpStatus == HttpStatus.SC_OK) {
        LOG.info("The status of the trust check to to the connected environment '{}' is - {}.",
            connectedEnvironment.getName(), isTrustedFlag.get());
      } else {
        LOG.warn("The trust check to to the connected environment '{}' has failed with the status: {}.",
            connectedEnvironment.getName(), httpStatus);
      }
    } catch (Exception e) {
      LOG.error(String.format("The sending of the trust check to the connected environment with the id '%d' has "
          + "failed: %s", remoteEnvId, e.getMessage()), e);
    }

    return isTrustedFlag.get();
  }

  /**
   * Queries the environment being outgoing deployed to with the given audit uuid
   * @param auditUuid
   * @return List of Deployment Audit Info containing deployment info.
   */
  public List<DeploymentAuditInfo> getRemoteDeploymentAuditInfo (String auditUuid, Long envId) {
    // First, check if feature is available for the remote environment. Otherwise deployments to that environment will not be audited.
    try {
      // If the remote environment does not offer the audit-info feature, no request is sent and a
      // single UNAVAILABLE placeholder is returned.
      if (!connectedEnvironmentsService.isFeatureEnabledOnEnvironment(envId, DeploymentHandlerType.GET_AUDIT_INFO_HANDLER_ID.getHandlerId())) {
        return getUnavailableDeploymentAuditInfoList();
      }
    } catch (final EnvironmentException ee1) {
      // A failed environment lookup gives the same placeholder as a missing feature.
      LOG.warn("Failed to get environment with environmentID: {}", envId);
      return getUnavailableDeploymentAuditInfoList();
    }

    // Make the request to obtain the requested deployment information.
    try {
      final HttpEntity outgoingMessage = auditInfoMessageHandler.createHttpRequest(auditUuid, envId);
      // Unlike the permission checks, this request uses GET_AUDIT_INFO_TIMEOUT instead of the
      // default timeout.
      final HttpResponse response = this.connectedEnvironmentsService.makeFeatureRequestWithCustomTimeout(envId,
          auditInfoMessageHandler.getHandlerId(), outgoingMessage, GET_AUDIT_INFO_TIMEOUT);
      return auditInfoMessageHandler.processHttpResponse(response);
    } catch (final RuntimeException ee2) {
      LOG.warn("Failed to make feature request using {} {}", auditInfoMessageHandler.getHandlerId(), ee2.getMessage(), ee2);
      if (ee2.getCause() instanceof EnvironmentCommunicationException) {
        return getUnavailableDeploymentAuditInfoList();
      } else {
        throw ee2;
      }
    } catch (final EnvironmentTimeoutException ee3) {
      // Timeouts are counted in the auditing metrics and also answered with the placeholder.
      LOG.warn("Feature request timed out using {} for environment with id {} {}", auditInfoMessageHandler.getHandlerId(), envId, ee3.getMessage());
      DPL_AUDITING_METRICS_COLLECTOR.incrementNumAuditingTimeouts();
      return getUnavailableDeploymentAuditInfoList();
    } catch (final EnvironmentException | IOException ee4) {
      // Other environment or I/O errors return an empty list. Callers then see no rows, unlike the
      // placeholder row that marks the remote side as unavailable.
      LOG.warn("Failed to make feature request using {} {}", auditInfoMessageHandler.getHandlerId(), ee4.getMessage(), ee4);
      return Collections.emptyList();
    }
  }

  /**
   * Builds a single row that stands for a remote environment whose audit data could not be read.
   */
  private List<DeploymentAuditInfo> getUnavailableDeploymentAuditInfoList() {
    final DeploymentAuditInfo unavailableDeploymentAuditInfo = new DeploymentAuditInfo();
    unavailableDeploymentAuditInfo.setDeploymentStatus(Deployment.Status.UNAVAILABLE);
    // The timestamp is set to -1 and no details link is set.
    unavailableDeploymentAuditInfo.setTimeStamp(-1L);
    unavailableDeploymentAuditInfo.setDeploymentDetailsUrl(null);
    unavailableDeploymentAuditInfo.setDeploymentType(Deployment.Type.INCOMING);
    // The list is immutable, so callers cannot add rows to it.
    return ImmutableList.of(unavailableDeploymentAuditInfo);
  }

  /**
   * Converts each deployment returned by queryDeploymentsByAuditUuid into one audit-info row
   * through its constructor.
   */
  public List<DeploymentAuditInfo> getLocalDeploymentAuditInfo(String auditUuid) {
    List<Deployment> localDeploymentsToAudit = queryDeploymentsByAuditUuid(auditUuid);
    // A null list is passed on as null instead of as an empty list.
    if (localDeploymentsToAudit == null) {
      return null;
    }
    return localDeploymentsToAudit.stream().map(DeploymentAuditInfo::new).collect(Collectors.toList());
  }

  /**
   * Returns deployments with the provided audit id.
   * @param auditUuid
   */
  public List<Deployment> queryDeploymentsByAuditUuid(final String auditUuid) {
    try {
      // The query runs with admin rights and passes an empty Optional as the second argument.
      List<Deployment> auditedDeployments = runAsAdmin(
              () -> deploymentService.getDeploymentsByAuditUuid(auditUuid, Optional.empty()));

      // Collects the uuids of every deployment sharing the audit uuid, so the filter below can
      // tell whether a reused original is also in the result.
      Set<String> uuids = auditedDeployments.stream().map(Deployment::getUuid).collect(Collectors.toSet());

      // Filter out outgoing deployments that reused another audited deployment
      return auditedDeployments.stream()
              .filter(deployment -> {
                // Example: outgoing B was built with buildDeploymentForReuse from A, so both share
                // the audit uuid. Because A's uuid is in the set, B is dropped. B is kept if A is
                // absent or if B is not OUTGOING.
                String reusedDeploymentUuid = deployment.getReusedDeploymentUuid();
                return reusedDeploymentUuid == null || deployment.getType() != Deployment.Type.OUTGOING
                    || !uuids.contains(reusedDeploymentUuid);
              }).collect(Collectors.toList());
    } catch (final Exception e) {
      // Any failure, including one thrown while filtering, is logged and answered with an empty
      // list.
      LOG.error("Failed to query for deployments with the audit uuid {}", auditUuid, e);
      return Collections.emptyList();
    }
  }

  public <T> T runAsAdmin(final Callable<T> c) {
    // Runs the callable with admin rights through the security helper and returns its result.
    return SpringSecurityContextHelper.runAsAdmin(c);
  }

  /**
   * Same request pattern as areDeploymentsTrusted, using the DDL permission handler. Any exception
   * gives false, and a non-200 response still returns the handler's parsed flag.
   */
  public boolean areDeploymentDdlsPermitted(final Long remoteEnvId) {
    // Invoke feature calls to check if ddls are permitted on the remote environment
    AtomicBoolean areDdlsPermitted = new AtomicBoolean(false);
    try {
      final ConnectedEnvironment connectedEnvironment = connectedEnvironmentsService
          .getConnectedEnvironment(remoteEnvId);

      LOG.info("Start the sending of deployment ddl permissions check to the connected environment '{}' ...", connectedEnvironment.getName());

      final HttpEntity outgoingMessage = deploymentDdlPermissionCheckMessageHandler.createHttpRequest(areDdlsPermitted, remoteEnvId);
      final HttpResponse response = connectedEnvironmentsService.makeFeatureRequest(remoteEnvId,
          deploymentDdlPermissionCheckMessageHandler.getHandlerId(), outgoingMessage);
      // The handler's parsed flag replaces the initial false one passed into the request.
      areDdlsPermitted = deploymentDdlPermissionCheckMessageHandler.processHttpResponse(response);
      int httpStatus = response.getStatusLine().getStatusCode();
      if (httpStatus == HttpStatus.SC_OK) {
        LOG.info("The status of the deployment ddl permissions check to to the connected environment '{}' is  - {}.",
            connectedEnvironment.getName(), areDdlsPermitted.get());
      } else {
        LOG.warn("The deployment ddl permissions check to to the connected environment '{}' has failed with the status: {}.",
            connectedEnvironment.getName(), httpStatus);
      }
    } catch (Exception e) {
      LOG.error(String.format("The sending of the deployment ddl permissions check to the connected environment with the id '%d' has "
          + "failed: %s.", remoteEnvId, e.getMessage()), e);
    }

    return areDdlsPermitted.get();
  }

  /**
   * Same request pattern as areDeploymentsTrusted, using the plug-in permission handler. Any
   * exception gives false.
   */
  public boolean arePluginDeploymentsPermitted(final Long remoteEnvId) {
    // Invoke feature calls to check if deployment of plug-ins are permitted on the remote environment
    AtomicBoolean arePluginsPermitted = new AtomicBoolean(false);
    try {
      final ConnectedEnvironment connectedEnvironment = connectedEnvironmentsService.getConnectedEnvironment(remoteEnvId);
      LOG.info("Start the sending of plug-in deployments permissions check to the connected environment '{}' ...", connectedEnvironment.getName());
      final HttpEntity outgoingMessage = deploymentPluginPermissionCheckMessageHandler.createHttpRequest(arePluginsPermitted, remoteEnvId);
      final HttpResponse response = connectedEnvironmentsService.makeFeatureRequest(
          remoteEnvId,
          deploymentPluginPermissionCheckMessageHandler.getHandlerId(),
          outgoingMessage);
      // A non-200 status is logged below, but this parsed value is still returned.
      arePluginsPermitted = deploymentPluginPermissionCheckMessageHandler.processHttpResponse(response);
      int httpStatus = response.getStatusLine().getStatusCode();
      if (httpStatus == HttpStatus.SC_OK) {
        LOG.info("The status of the deployment plug-in permissions check to to the connected environment '{}' is  - {}.",
            connectedEnvironment.getName(), arePluginsPermitted.get());
      } else {
        LOG.warn("The deployment plug-in permissions check to to the connected environment '{}' has failed with the status: {}.",
            connectedEnvironment.getName(), httpStatus);
      }
    } catch (Exception e) {
      LOG.error(String.format("The sending of the deployment plug-in permissions check to the connected environment with the id '%d' has "
          + "failed: %s.", remoteEnvId, e.getMessage()), e);
    }
    return arePluginsPermitted.get();
  }

  /**
   * Method for query missing outbound environments trust.
   *
   * @param envId
   *          remote environment id.
   * @return true if the outbound trust is configured, otherwise false.
   */
  public boolean isRemoteEnvironmentTrusted(final Long envId) {
    try {
      // Reads the locally stored connected-environment flag; no request is sent to the remote
      // side. A failed lookup gives false.
      return connectedEnvironmentsService.getConnectedEnvironment(envId).isCanSendDirectDeployment();
    } catch (EnvironmentException e) {
      return false;
    }
  }

  /**
   * Method to query Admin Console for is governance required.
   * @return whether governance is currently required
   */
  public boolean isGovernanceRequired() {
    return designDeploymentConfiguration.isGovernanceRequired();
  }

  public boolean isGovernanceRequiredForExternal() {
    return designDeploymentConfiguration.isGovernanceRequiredForExternal();
  }

  /**
   * Method to check the admin console to see if we should execute database scripts during deployment.
   * @return whether we should execute database scripts or not
   */
  public boolean shouldExecuteDatabaseScripts() {
    return designDeploymentConfiguration.shouldExecuteDatabaseScripts();
  }

  /**
   * Returns whether we are set up to allow plug-in deployments.
   *
   * @return whether we are set up to allow plug-in deployments.
   */
  public boolean shouldAllowPluginDeployments() {
    return designDeploymentConfiguration.shouldAllowPluginDeployments();
  }

  public DeploymentRequestMessageHandler getDeploymentRequestMessageHandler() {
    return deploymentRequestMessageHandler;
  }

  public DeploymentTrustCheckMessageHandler getDeploymentTrustCheckMessageHandler() {
    return deploymentTrustCheckMessageHandler;
  }

  public DeploymentDdlPermissionCheckMessageHandler getDeploymentDdlPermissionCheckMessageHandler() {
    return deploymentDdlPermissionCheckMessageHandler;
  }

  public DeploymentPluginPermissionCheckMessageHandler getDeploymentPluginPermissionCheckMessageHandler() {
    return deploymentPluginPermissionCheckMessageHandler;
  }

  public DeploymentUuidToUsernameMessageHandler getDeploymentUuidToUsernameMessageHandler() {
    return deploymentUuidToUsernameMessageHandler;
  }

  public DeploymentUuidToUserEmailMessageHandler getDeploymentUuidToUserEmailMessageHandler() {
    return deploymentUuidToUserEmailMessageHandler;
  }

  public DeploymentUuidToUsernameBatchMessageHandler getDeploymentUuidToUsernameBatchMessageHandler() {
    return deploymentUuidToUsernameBatchMessageHandler;
  }

  /*
   * Return user uuid from username
   *
   * @param username
   * @return user uuid
   */
  public String usernameToUuid(String username) {
    // Looks up the user profile by username and returns its uuid.
    return userProfileService.getUser(username).getUuid();
  }

  /**
   * Validates that a deployment contains deployable data.
   * @param deployment the dpl to validate
   * @throws AppianException
   */
  public void validateDeployment(final Deployment deployment) throws AppianException {
    // check for non empty deployments
    final boolean isEmptyIgnoringAdminConsoleSettings =
            (deployment.getPatchFileDoc() == null)
          && (deployment.getPluginJarsDocId() == null)
          && (deployment.getDeploymentDbScripts().isEmpty())
          && (deployment.getEnvConfigDoc() == null);

    if (isEmptyIgnoringAdminConsoleSettings) {
      // deployment is invalid unless we support admin console settings in DPLs
      boolean doWeSupportAdminConsoleSettings = featureToggleClient.isFeatureEnabled("ae.streamlined-devops.api-admin-settings");
      if (!doWeSupportAdminConsoleSettings){
        throw new AppianException(ErrorCode.DESIGN_DEPLOYMENT_NO_DATA, new Object[]{deployment.getUuid()});
      }

      // if we do support admin console settings in DPLs, deployment is invalid unless the DPL has a secondary patch file
      final boolean isAdminConsoleSettingsEmpty = (deployment.getSecondaryPatchFileDoc() == null);
      if (isAdminConsoleSettingsEmpty){
        throw new AppianException(ErrorCode.DESIGN_DEPLOYMENT_NO_DATA_INCLUDING_ADMIN, new Object[]{deployment.getUuid()});
      }
    }

    // check for multiple datasources
    List<String> dataSourceNames = getDistinctDataSources(deployment);
    if (dataSourceNames.size() > 1)  {
      throw new AppianException(ErrorCode.DESIGN_DEPLOYMENT_MULTIPLE_DATA_SOURCES,
              new Object[]{deployment.getUuid(), dataSourceNames});
    }
  }

  public List<String> getDistinctDataSources(Deployment deployment){
    // Keeps each data-source uuid once, in the order it first appears among the deployment's
    // database scripts.
    return deployment.getDeploymentDbScripts().stream()
            .map(DeploymentDbScript::getDataSourceUuid)
            .distinct()
            .collect(Collectors.toList());
  }

  public Deployment buildDeploymentForReuse(final Long remoteEnvId, final Deployment originalDeployment,
      final String deploymentName, final String deploymentDescription, final Long icfDocumentId,
      final Long inspectResultsWrapperDocId, final String requesterUuid) {
    // The copy has no id, a new uuid and type OUTGOING. It keeps the original's audit uuid and
    // records the original's uuid as the reused deployment, which queryDeploymentsByAuditUuid uses
    // to filter reused copies.
    Deployment newDeployment = new Deployment.DeploymentBuilder().setId(null)
        .setUuid(GenerateUuidFunction.generateUuid()).setAuditUuid(originalDeployment.getAuditUuid())
        .setName(deploymentName).setRequesterUuid(requesterUuid).setDescription(deploymentDescription)
        .setType(Deployment.Type.OUTGOING).setReusedDeploymentUuid(originalDeployment.getUuid()).setRemoteEnvId(remoteEnvId)
        .setInspectResultsWrapperDocId(inspectResultsWrapperDocId)
        .setHasExportErrors(originalDeployment.getHasExportErrors())
        .build();

    // The patch and template documents are copied, so the new deployment owns its own documents;
    // the environment configuration uses the document id passed in instead of the original's.
    newDeployment.setPatchFileDoc(copyDocument(originalDeployment.getPatchFileDoc()));
    newDeployment.setEnvConfigDoc(icfDocumentId);
    newDeployment.setIcfTemplateRefId(copyDocument(originalDeployment.getIcfTemplateRefId()));
    // Each database script is rebuilt with a copied document while keeping its data source and
    // order id.
    newDeployment.setDeploymentDbScripts(
        originalDeployment.getDeploymentDbScripts().stream()
            .map(deploymentDbScript -> new DeploymentDbScript.DeploymentDbScriptBuilder()
                .setDataSourceUuid(deploymentDbScript.getDataSourceUuid())
                .setDocumentId(copyDocument(deploymentDbScript.getDocumentId()))
                .setOrderId(deploymentDbScript.getOrderId())
                .build()).collect(Collectors.toSet()));
    newDeployment.setDeploymentApps(originalDeployment.getDeploymentApps().stream()
        .map(DeploymentApp::new).collect(Collectors.toSet()));

    // Plug-in versions are compared against the target environment's installed versions. A key
    // missing on the remote side gives a null target version, and that null is what
    // calculateChangeStatus receives.
    if (originalDeployment.getDeploymentPlugins() != null) {
      Map<String, String> pluginKeyVersionMap = deploymentPluginRetriever.getRemotePluginKeyVersionMap(remoteEnvId,
          originalDeployment.getDeploymentPlugins().stream().map(DeploymentPlugin::getKey).collect(Collectors.toList()));
      newDeployment.setDeploymentPlugins(originalDeployment.getDeploymentPlugins().stream()
    .map(deploymentPlugin -> new DeploymentPlugin.DeploymentPluginBuilder()
                .setName(deploymentPlugin.getName())
                .setVersion(deploymentPlugin.getVersion())
                .setKey(deploymentPlugin.getKey())
                .setJarFileName(deploymentPlugin.getJarFileName())
                .setChangeStatus(DeploymentPluginPackager.calculateChangeStatus(
                        deploymentPlugin.getVersion(), pluginKeyVersionMap.get(deploymentPlugin.getKey())))
                .setTargetVersion(pluginKeyVersionMap.get(deploymentPlugin.getKey()))
                .build()).collect(Collectors.toSet()));
    }

    // The plug-in jar document is not copied: both deployments point to the same document id.
    newDeployment.setPluginJarsDocId(originalDeployment.getPluginJarsDocId());

    // Packages are rebuilt with only their url and app uuid.
    if (originalDeployment.getPackages() != null) {
      newDeployment.setPackages(originalDeployment.getPackages().stream()
          .map(pkg -> new DeploymentPackage.DeploymentPackageBuilder()
              .setUrl(pkg.getUrl())
              .setAppUuid(pkg.getAppUuid())
              .build()).collect(Collectors.toSet()));
    }

    return newDeployment;
  }

  /**
   * Copies a document
   * @param originalId
   * @return new document id
   */
  private Long copyDocument(Long originalId) {
    // A null id gives null. Otherwise the document is reactivated before it is copied.
    if (originalId != null) {
      DeploymentDocumentManager documentManager = this.getDeploymentDocumentManager();
      Document copiedDocument;
      try {
        documentManager.reactivateDocuments(new Long[]{originalId});
        copiedDocument = documentManager.copyDocument(originalId);
      } catch (final Exception e) {
        // Any failure while reactivating or copying becomes a runtime exception with
        // INVALID_DOCUMENT.
        throw new AppianRuntimeException(ErrorCode.INVALID_DOCUMENT);
      }
      return copiedDocument.getId();
    }
    return null;
  }

  // Updates a failed DeploymentEvent with the error code and description.
  private void updateDeploymentEventWithError(final DeploymentEvent deploymentFailedEvent, final Exception error) {
    // A deployment exception supplies both the code and its internal message. All other errors
    // clear the description, except import errors, which set their own.
    if (error instanceof DeploymentException) {
      final DeploymentException deploymentError = (DeploymentException) error;
      deploymentFailedEvent.setErrorCode(deploymentError.getErrorCode().toString());
      deploymentFailedEvent.setDescription(deploymentError.getInternalMessage());
    } else {
      deploymentFailedEvent.setDescription(null);
      if (error instanceof ImportFacadeException) {
        convertImportErrorToDeploymentEvent(deploymentFailedEvent, (ImportFacadeException) error);
      } else if (error instanceof AppianException) {
        deploymentFailedEvent.setErrorCode(((AppianException) error).getErrorCode().toString());
      } else if (error instanceof AppianRuntimeException) {
        deploymentFailedEvent.setErrorCode(((AppianRuntimeException) error).getErrorCode().toString());
      } else if (error instanceof NoHttpResponseException || error instanceof SocketTimeoutException) {
        deploymentFailedEvent.setErrorCode(ErrorCode.DESIGN_DEPLOYMENT_TIMEOUT.toString());
      } else if (error instanceof SQLGrammarException) {
        deploymentFailedEvent.setErrorCode(ErrorCode.DESIGN_DEPLOYMENT_DDL_SQL_EXCEPTION.toString());
      } else {
        deploymentFailedEvent.setErrorCode(ErrorCode.DESIGN_DEPLOYMENT_GENERIC_EXCEPTION.toString());
      }
    }
  }

  public Deployment updateDeploymentWithInspectResultsAndPluginInfo(final Long deploymentId, final String dictionaryAsString)
      throws Exception {
    // Store import dictionary to deployment's Inspect Results document.
    Deployment deployment = deploymentService.get(deploymentId);
    String deploymentName = deployment.getName();
    Long inspectResultsDocId = deployment.getInspectResultsWrapperDocId();
    // With no inspect-results document yet, a new one is created, linked to the deployment,
    // plug-in versions and statuses are recalculated, and the deployment is saved.
    if (inspectResultsDocId == null) {
      LOG.info("Creating a new Document with the inspect results of the deployment {}", deployment.getUuid());
      Long newDocumentId = createInspectResultsDocument(deploymentName, dictionaryAsString);

      // Update deployment with newly created inspect results doc. We want only one doc to be in this field.
      deployment.setInspectResultsWrapperDocId(newDocumentId);
      deploymentPluginRetriever.calculatePluginVersionAndStatusForDeployment(deployment);
      deploymentService.update(deployment);
    } else {
      LOG.info("Updating the existent Document {} with the inspect results of the deployment {}", inspectResultsDocId,
          deployment.getUuid());
      // An existing document only has its content replaced; the deployment record is not saved
      // again in this branch.
      getDeploymentDocumentManager().updateDeploymentDocument(inspectResultsDocId, dictionaryAsString);
    }
    return deployment;
  }

  /**
   * Finds the deployment requester's username.
   * @param deployment
   * @return requester's username.
   */
  public String getDeploymentRequesterUsername(final Deployment deployment) {
    // Resolves the requester's uuid to a profile and returns that profile's username.
    return userProfileService.getUserByUuid(deployment.getRequesterUuid()).getUsername();
  }

  public Long createInspectResultsDocument(String deploymentName, String dictionaryAsString)
          throws Exception {
    // Example: a deployment named "Release" gets a txt document named "inspectResults-Release"
    // holding the dictionary text.
    return getDeploymentDocumentManager().createDocument("inspectResults-" + deploymentName, "txt", dictionaryAsString)
            .getId();
  }

  private static void convertImportErrorToDeploymentEvent(final DeploymentEvent deploymentFailedEvent,
      final ImportFacadeException importError) {
    final ErrorCode importErrorCode;
    // Each listed import failure maps to its own deployment code; any other failure gets the
    // general import code.
    if (importError.getFailure() == ImportFacadeException.ImportFailure.INVALID_PACKAGE) {
      importErrorCode = ErrorCode.DESIGN_DEPLOYMENT_INVALID_PACKAGE_EXCEPTION;
    } else if (importError.getFailure() == ImportFacadeException.ImportFailure.INVALID_SECONDARY_PACKAGE) {
      importErrorCode = ErrorCode.DESIGN_DEPLOYMENT_INVALID_SECONDARY_PACKAGE_EXCEPTION;
    } else if (importError.getFailure() == ImportFacadeException.ImportFailure.INVALID_PARAMETER_FILE) {
      importErrorCode = ErrorCode.DESIGN_DEPLOYMENT_INVALID_ICF_EXCEPTION;
    } else if (importError.getFailure() == ImportFacadeException.ImportFailure.INVALID_LOG) {
      importErrorCode = ErrorCode.DESIGN_DEPLOYMENT_INVALID_LOG_EXCEPTION;
    } else {
      importErrorCode = ErrorCode.DESIGN_DEPLOYMENT_IMPORT_EXCEPTION;
    }

    deploymentFailedEvent.setErrorCode(importErrorCode.toString());
    // The description is the code's message formatted with the US locale, whatever the user's
    // locale.
    deploymentFailedEvent
        .setDescription(importErrorCode.getMessage(new LocaleFormatter(Locale.US)));
  }

  @Override
  public DeliveryPriority getDeliveryPriority() {
    // This observer asks the agent for high delivery priority.
    return DeliveryPriority.HIGH;
  }
}
