/*
 * Base class for one step in a chain of deployment pipeline steps. Each step holds its event name,
 * its pipeline version and the next step, and null marks the end of the chain. execute picks a
 * path: steps carrying ManualDeploymentEventAction run doExecute at once, while other steps look
 * up their stored event and run only when it is AVAILABLE. A SUCCESSFUL or SKIPPED event hands its
 * status on to the next step's prepare, and any other status stops the chain there. Subclasses
 * supply prepare, doExecute, onFailure and the section header key, and the shared helpers log,
 * notify and record failures through deploymentManager.
 */
package com.torneno.designdeployments.manager;

import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventName;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventStatus;
import com.torneno.ix.diagnostics.Diagnostic;

public abstract class DeploymentEventAction {
  /**
   * Package-private key for the fallback text that getConnectedEnvironmentName returns when the
   * environment lookup throws.
   */
  static final String UNKNOWN_CE_NAME_KEY = "deployAcrossEnvironments.log.unknownEnvironment";
  /**
   * Protected so subclasses can report send failures with the same message, which is filled with
   * the exception's localized message.
   */
  protected static final String SEND_STATUS_ERROR_KEY = "deployAcrossEnvironments.log.sendStatus.error";
  private static final String QUEUE_STATUS_KEY = "deployAcrossEnvironments.log.statusQueue.start";
  /**
   * Bundle that all three keys above are resolved from, using the deployment log's locale.
   */
  private static final String RESOURCE_BUNDLE = "text.java.com.torneno.core.design-deployments.resources";

  protected final DeploymentManager deploymentManager;
  protected final DeploymentDocumentManager deploymentDocumentManager;
  private final EventName eventName;
  private final int pipelineVersion;
  /**
   * Following step in the pipeline; null marks the end of the chain, and prepareNextEvent then
   * returns null.
   */
  private final DeploymentEventAction nextEvent;

  protected DeploymentEventAction(DeploymentManager deploymentManager, EventName eventName, int version, DeploymentEventAction nextEvent) {
    this.deploymentManager = deploymentManager;
    this.eventName = eventName;
    this.pipelineVersion = version;
    this.nextEvent = nextEvent;
    // Cached once for subclasses. The private helpers below fetch it again from deploymentManager
    // on every call.
    this.deploymentDocumentManager = deploymentManager.getDeploymentDocumentManager();
  }

  public DeploymentEventAction getNextAction() {
    return nextEvent;
  }

  public int getPipelineVersion() {
    return pipelineVersion;
  }

  public EventName getEventName() {
    return eventName;
  }

  @Override
  public String toString() {
    // Joins the class simple name, event name and pipeline version with colons.
    return this.getClass().getSimpleName() + ":" + getEventName().name() + ":" + getPipelineVersion();
  }

  public abstract DeploymentEvent prepare(Deployment deployment, EventStatus status);

  /**
   * Get-or-create keyed by deployment id and this action's event name. A new event is built only
   * when none is stored, so a second call finds the stored event instead of creating another.
   */
  public final DeploymentEvent initializeDeploymentEvent(Deployment deployment) {
    DeploymentEvent deploymentEvent = deploymentManager.getDeploymentService().getDeploymentEventByName(deployment.getId(), getEventName());
    if (deploymentEvent == null) {
      deploymentEvent = DeploymentEvent.availableEventBuilder(getEventName(), deployment).build();
      deploymentManager.getDeploymentService().createDeploymentEvent(deployment, deploymentEvent);
    }
    return deploymentEvent;
  }

  public abstract DeploymentEvent onFailure(Deployment deployment, DeploymentEvent deploymentEvent, String actionText, Exception error);

  public DeploymentEvent execute(Deployment deployment) {
    // The annotation is @Inherited, so subclasses of an annotated action also take the manual
    // path.
    if (!this.getClass().isAnnotationPresent(ManualDeploymentEventAction.class)) {
      // Automatic events only execute when their deployment event is available
      return executeAutomaticEvent(deployment);
    }

    // The manual path always logs the header and passes null as the latest event, so doExecute
    // implementations must accept null.
    logSectionHeader(deployment);

    // No deployment event to report on manual deployment execution
    return doExecute(deployment, null);
  }

  private DeploymentEvent executeAutomaticEvent(Deployment deployment) {

    DeploymentEvent actionDeploymentEvent =
        deploymentManager.getDeploymentService().getDeploymentEventByName(deployment.getId(), this.getEventName());

    // Expects the event to exist already, as initializeDeploymentEvent ensures; the status is read
    // without a null check.
    EventStatus eventStatus = actionDeploymentEvent.getStatus();
    if (eventStatus == EventStatus.AVAILABLE) {
      logSectionHeader(deployment);
      return doExecute(deployment, actionDeploymentEvent);
    } else if (eventStatus == EventStatus.SUCCESSFUL || eventStatus == EventStatus.SKIPPED) {
      return activateNextAction(deployment, actionDeploymentEvent);
    } else {
      // Any other status does not proceed to the next action
      return actionDeploymentEvent;
    }
  }

  protected abstract DeploymentEvent doExecute(Deployment deployment, DeploymentEvent latestDeploymentEvent);

  protected void logSectionHeader(Deployment deployment) {
    String sectionHeaderKey = getSectionHeaderKey();
    // A subclass returns null to log no section header.
    if (sectionHeaderKey != null) {
      // The pipeline version is the only value substituted into the header message.
      logDeploymentMessage(sectionHeaderKey, deployment, pipelineVersion);
    }
  }

  private void logDeploymentMessage(String resourceKey, Deployment deployment, Object... logValues) {
    deploymentManager.getDeploymentDocumentManager().logDeploymentMessage(resourceKey, deployment.getDeploymentLogDocId(), logValues);
  }

  protected abstract String getSectionHeaderKey();

  /**
   * The base implementation treats every event as completed regardless of its contents; subclasses
   * override this to inspect the event.
   */
  public boolean eventExecutionIsCompleted(DeploymentEvent event) {
    return true;
  }

  protected boolean eventShouldBeExecuted(DeploymentEvent latestDeploymentEvent) {
    // True when the given event matches this action's event name in AVAILABLE status; the name's
    // string form is passed as the final argument.
    return deploymentManager.deploymentEventMatchesExpected(latestDeploymentEvent, getEventName(), EventStatus.AVAILABLE, getEventName().toString());
  }

  public void queueStatusMessage(Deployment deployment, DeploymentEvent deploymentEvent, DeploymentHandlerType handlerId) {
    DeploymentDocumentManager deploymentDocumentManager = deploymentManager.getDeploymentDocumentManager();
    try {
      // The token carries the deployment uuid and name, the event name, the version id as an int
      // and the handler. A null event or version id throws inside the try and is reported like a
      // send failure.
      DeploymentMessageToken deploymentMessageToken = new DeploymentMessageToken(deployment.getUuid(), deployment.getName(),
          deploymentEvent.getName().name(), deploymentEvent.getVersionId().intValue(), handlerId);

      String logMessage = ResourceFromBundleAppianInternal
          .getInternationalizedValue(
              RESOURCE_BUNDLE,
              QUEUE_STATUS_KEY, deploymentDocumentManager.getDeploymentLogLocale(),
              deploymentMessageToken.toString());

      // Logged at INFO before sending, so the log records the attempt even when the send fails.
      deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, logMessage));

      deploymentManager
          .getDeploymentMessageSender(DeploymentMessageSender.MessageType.DEPLOYMENT_STATUS_TOPIC_V1)
          .sendDeploymentMessage(deploymentMessageToken);
    } catch (Exception ex) {
      // Every failure in building, logging or sending is caught here and logged at ERROR rather
      // than thrown, so callers such as activateNextActionWithNotification go on to prepare the
      // next step.
      String errorMessage = ResourceFromBundleAppianInternal
          .getInternationalizedValue(
              RESOURCE_BUNDLE,
              SEND_STATUS_ERROR_KEY, deploymentDocumentManager.getDeploymentLogLocale(),
              ex.getLocalizedMessage());
      deploymentDocumentManager.logDiagnostic(deployment,
          new Diagnostic(Diagnostic.Level.ERROR, ex, errorMessage));
    }
  }

  public DeploymentEvent updateOrCreateFailedDeploymentEvent(Deployment deployment, DeploymentEvent latestDeploymentEvent, String errorMessage,
      Exception exception) {
    final DeploymentEvent failedDeploymentEvent;
    // An existing event is reused only if it has been persisted, meaning it has an id. A null or
    // unsaved event leads to a new failed event under this action's event name.
    if (latestDeploymentEvent != null && latestDeploymentEvent.getId() != null) {
      // If deployment event exists before failure, re-use it
      failedDeploymentEvent = deploymentManager.updateFailedDeploymentEvent(latestDeploymentEvent, errorMessage, deployment, exception);
    } else {
      // Otherwise, create it
      failedDeploymentEvent = deploymentManager.createFailedDeploymentEvent(getEventName(), errorMessage, deployment, exception);
    }
    return failedDeploymentEvent;
  }

  /**
   * Prepares the next action in the pipeline.
   * @param deployment - The {@code Deployment} that this event is a part of.
   * @param currentDeploymentEvent - the executing {@code DeploymentEvent}, whose status is passed to the next action
   * @return The result of {@code nextEvent.prepare(deployment, status)} if {@code nextEvent} is not null, otherwise null.
   */
  public DeploymentEvent activateNextAction(Deployment deployment, DeploymentEvent currentDeploymentEvent) {
    return prepareNextEvent(deployment, currentDeploymentEvent.getStatus());
  }

  /**
   * Queues a status message for the current event and then prepares the next action in the pipeline.
   */
  public DeploymentEvent activateNextActionWithNotification(Deployment deployment, DeploymentEvent currentDeploymentEvent) {
    // Defaults the handler to UPDATE_HANDLER_ID.
    return activateNextActionWithNotification(deployment, currentDeploymentEvent, DeploymentHandlerType.UPDATE_HANDLER_ID);
  }

  /**
   * Queues a status message for the current event and then prepares the next action in the pipeline.
   */
  public DeploymentEvent activateNextActionWithNotification(Deployment deployment, DeploymentEvent currentDeploymentEvent,
      DeploymentHandlerType deploymentHandlerType) {
    // Notification comes before preparing the next step, and since queueStatusMessage never
    // throws, a failed send does not block that step.
    queueStatusMessage(deployment, currentDeploymentEvent, deploymentHandlerType);
    return prepareNextEvent(deployment, currentDeploymentEvent.getStatus());
  }

  /**
   * Final so subclasses cannot change how the chain is traversed: the current status goes to the
   * next action's prepare, or null is returned at the end of the chain.
   */
  protected final DeploymentEvent prepareNextEvent(Deployment deployment, EventStatus currentEventStatus) {
    DeploymentEventAction nextEventAction = getNextAction();
    if (nextEventAction != null) {
      return nextEventAction.prepare(deployment, currentEventStatus);
    } else {
      return null;
    }
  }

  protected String getConnectedEnvironmentName(Deployment deployment) {
    try {
      ConnectedEnvironmentsService ceService = deploymentManager.getConnectedEnvironmentsService();
      // The deployment's remote environment id selects the environment. Any exception from the
      // lookup or from building the display name falls through to the localized
      // unknown-environment text, which takes no arguments.
      ConnectedEnvironment ce = ceService.getConnectedEnvironment(deployment.getRemoteEnvId());
      return DeploymentDocumentManager.getConnectedEnvironmentDisplayName(ce);
    } catch (Exception ex) {
      // don't fail the job when the CE can't be retrieved
      return ResourceFromBundleAppianInternal
          .getInternationalizedValue(
              RESOURCE_BUNDLE,
              UNKNOWN_CE_NAME_KEY, deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale());
    }
  }
}
