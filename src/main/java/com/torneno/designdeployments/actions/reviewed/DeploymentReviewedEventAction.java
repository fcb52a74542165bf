/*
 * Runs the human review step of a deployment. prepare either records a SKIPPED review at once, for
 * manual deployments or when governance is not required, or initializes the event through the
 * inherited helper. A reviewer's later approval or rejection comes in through executeReview, which
 * reads the most recent event and applies the decision only when the inherited eligibility check
 * passes. processReview writes the status, comments and reviewer onto the event, then moves the
 * deployment to IN_PROGRESS and activates the next action, or to REJECTED and sends notifications.
 * If the event is not in the expected state or the store refuses the update, the stored REVIEWED
 * event comes back with the accepted flag false; the standard doExecute path is refused outright.
 */
package com.torneno.designdeployments.actions.reviewed;

import static com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector.recordData;
import static com.torneno.designdeployments.monitoring.DeploymentProductMetricName.PENDING_REVIEW_TIME;
import static com.torneno.designdeployments.persistence.DeploymentEvent.EventName.REVIEWED;
import static com.torneno.designdeployments.persistence.DeploymentEvent.EventStatus.AVAILABLE;
import static com.torneno.designdeployments.persistence.DeploymentEvent.EventStatus.SKIPPED;

import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.manager.ManualDeploymentEventAction;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.Deployment.Status;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventName;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventStatus;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.Diagnostic.Level;
import com.torneno.security.auth.SpringSecurityContextHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This action represents the human review of a deployment. Unlike normal
 * DeploymentEventActions, it is NOT run through execute (use executeReview).
 *
 * Notes:
 * <ul>
 * <li>This action is manually activated.
 * <li>This action is <b>NOT</b> executed as a normal action.
 * </ul>
 */
@ManualDeploymentEventAction
public abstract class DeploymentReviewedEventAction extends DeploymentEventAction {

  private static final Logger LOG = LoggerFactory.getLogger(DeploymentReviewedEventAction.class);

  /**
   * Bundle keys for the localized messages written to the deployment log; each message takes the
   * deployment's string form as its one argument, except the error key, which takes the
   * exception's localized message.
   */
  static final String REVIEWED_SKIPPED_KEY = "deployAcrossEnvironments.log.reviewed.skipped";
  static final String REVIEWED_START_KEY = "deployAcrossEnvironments.log.reviewed.start";
  static final String REVIEWED_APPROVED_KEY = "deployAcrossEnvironments.log.reviewed.approved";
  static final String REVIEWED_REJECTED_KEY = "deployAcrossEnvironments.log.reviewed.rejected";
  static final String REVIEWED_ERROR_KEY = "deployAcrossEnvironments.log.reviewed.error";

  /**
   * Serves both as the action text expected when checking the event state and as the text recorded
   * on a failed event and in the warning log.
   */
  private static final String FAILED_ACTION_TEXT = "review the deployment";
  private static final String REVIEWED_START_MESSAGE_KEY = "deployAcrossEnvironments.log.reviewTitle";

  private final DeploymentNotifier deploymentNotifier;
  private final FeatureToggleClient featureToggleClient;

  /**
   * Package-private, so only subclasses in this package choose the version; the event name is
   * always fixed to REVIEWED.
   */
  DeploymentReviewedEventAction(
      DeploymentManager deploymentManager,
      int version,
      DeploymentEventAction nextAction,
      DeploymentNotifier deploymentNotifier,
      FeatureToggleClient featureToggleClient) {
    super(deploymentManager, DeploymentEvent.EventName.REVIEWED, version, nextAction);
    this.deploymentNotifier = deploymentNotifier;
    this.featureToggleClient = featureToggleClient;
  }

  /**
   * Entry point for a reviewer's decision. SKIPPED is refused here because skipping belongs to
   * prepare alone. When the latest event is not eligible, nothing is changed and the stored
   * REVIEWED event is returned with accepted false, so a repeated or late call has no effect.
   */
  public DeploymentReviewSummary executeReview(Deployment deployment, EventStatus approvalStatus,
      String comments, String reviewingUserUuid) {
    if (approvalStatus == SKIPPED) {
      throw new IllegalArgumentException("Cannot execute SKIPPED review outside of the prepare flow");
    }

    // The most recent event is looked up by the deployment's UUID; it becomes the event that
    // processReview mutates and persists.
    DeploymentEvent latestDeploymentEvent = deploymentManager.getDeploymentService()
        .getMostRecentEvent(deployment.getUuid());
    if (eventShouldBeExecuted(latestDeploymentEvent)) {
      return doExecuteReview(deployment, approvalStatus, comments, latestDeploymentEvent, reviewingUserUuid);
    }

    DeploymentEvent reviewedEvent = getCompletedReviewedEvent(deployment, latestDeploymentEvent);
    return new DeploymentReviewSummary(reviewedEvent, false);
  }

  /**
   * Shared by prepare and executeReview; the section header is logged first on both paths. SKIPPED
   * goes straight to skipReviewedEvent, while approvals and rejections run inside
   * SpringSecurityContextHelper.runAs with the deployment username.
   */
  private DeploymentReviewSummary doExecuteReview(
      Deployment deployment,
      EventStatus approvalStatus,
      String comments,
      DeploymentEvent latestDeploymentEvent,
      String reviewingUserUuid) {
    logSectionHeader(deployment);

    // Only prepare reaches this branch, since executeReview rejects SKIPPED before calling here.
    if (approvalStatus == SKIPPED) {
      return skipReviewedEvent(deployment);
    }

    String userName = deploymentManager.getDeploymentUsername();
    return SpringSecurityContextHelper.runAs(userName,
        () -> executeReviewedStep(deployment, approvalStatus, comments,
            latestDeploymentEvent, reviewingUserUuid));
  }

  @Override
  protected String getSectionHeaderKey() {
    return REVIEWED_START_MESSAGE_KEY;
  }

  @Override
  public DeploymentEvent prepare(Deployment deployment, EventStatus previousEventStatus) {
    if (shouldSkipReview(deployment)) {
      // Null latest event and reviewer are passed because the skip path reads neither; it builds a
      // fresh event instead.
      DeploymentReviewSummary deploymentReviewSummary = doExecuteReview(deployment, SKIPPED, "", null,
          null);
      return deploymentReviewSummary.getReviewedEvent();
    }
    return initializeDeploymentEvent(deployment);
  }

  /**
   * Manual deployments always skip. With the external-review toggle on, external deployments
   * follow the external governance setting, and every other case follows the general one. For
   * example, an external deployment with the toggle off falls through to isGovernanceRequired.
   */
  private boolean shouldSkipReview(Deployment deployment) {
    if (deployment.getType().isManual()) {
      return true;
    }

    if (featureToggleClient.isFeatureEnabled("ae.mining-data-flow.external-deployment-review") && deployment.getType().isExternal()) {
      return !deploymentManager.isGovernanceRequiredForExternal();
    }

    return !deploymentManager.isGovernanceRequired();
  }

  /**
   * Logs a localized error carrying the exception's message, records the failed event through the
   * inherited helper, then sends the same finish notification and status message that a rejection
   * sends.
   */
  @Override
  public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent,
      String actionText, Exception error) {
    String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.design-deployments.resources",
        REVIEWED_ERROR_KEY,
        deploymentDocumentManager.getDeploymentLogLocale(),
        new Object[] { error.getLocalizedMessage() });
    deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Level.ERROR, error, errorMessage));

    DeploymentEvent failedDeploymentEvent = updateOrCreateFailedDeploymentEvent(deployment, latestDeploymentEvent,
        actionText, error);
    notifyAboutFailedOrRejectedDeployment(deployment, failedDeploymentEvent);
    return failedDeploymentEvent;
  }

  /**
   * Review results come only through executeReview, so the inherited execute flow must never reach
   * this step.
   */
  @Override
  protected DeploymentEvent doExecute(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
    throw new UnsupportedOperationException(
        "Review Event does not implement the standard execute contract (use executeReview)");
  }

  private DeploymentReviewSummary executeReviewedStep(
      Deployment deployment,
      EventStatus approvalStatus,
      String comments,
      DeploymentEvent latestDeploymentEvent,
      String reviewingUserUuid) {

    // Rechecks that the latest event is REVIEWED with status AVAILABLE; if it is not, the decision
    // is not applied and the stored REVIEWED event is returned with accepted false.
    boolean isNextEventReviewed = deploymentManager.deploymentEventMatchesExpected(
        latestDeploymentEvent,
        REVIEWED,
        AVAILABLE,
        FAILED_ACTION_TEXT);

    DeploymentEvent reviewedEvent;
    if (isNextEventReviewed) {
      String startLogMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
          "text.java.com.torneno.core.design-deployments.resources",
          REVIEWED_START_KEY,
          deploymentDocumentManager.getDeploymentLogLocale(),
          new Object[] { deployment.toString() });
      deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Level.INFO, startLogMessage));

      // Any exception from processReview becomes a failed event through onFailure. The finally
      // records the pending-review time whether the review succeeded or failed, but only on this
      // branch.
      try {
        return processReview(approvalStatus, comments, deployment, latestDeploymentEvent, reviewingUserUuid);
      } catch (Exception e) {
        reviewedEvent = onFailure(deployment, latestDeploymentEvent, FAILED_ACTION_TEXT, e);
      } finally {
        recordPendingReviewTimeMetric(deployment.getId());
      }
    }
    else {
      reviewedEvent = getCompletedReviewedEvent(deployment, latestDeploymentEvent);
    }
    return new DeploymentReviewSummary(reviewedEvent, isNextEventReviewed);
  }

  /**
   * Milliseconds between the REQUESTED event's timestamp and now. For example, a request at 1,000
   * and a current time of 61,000 record 60,000 under the pending-review metric.
   */
  private void recordPendingReviewTimeMetric(Long deploymentId) {
    DeploymentEvent requestedEvent = deploymentManager.getDeploymentService()
        .getDeploymentEventByName(deploymentId, EventName.REQUESTED);
    long timeInReviewPending = System.currentTimeMillis() - requestedEvent.getTimestamp();
    recordData(PENDING_REVIEW_TIME.getMetricName(), timeInReviewPending);
  }

  /**
   * Mutates the passed event in place before persisting it. Only SUCCESSFUL counts as approval;
   * any other status is handled as a rejection.
   */
  DeploymentReviewSummary processReview(
      EventStatus approvalStatus,
      String comments,
      Deployment deployment,
      DeploymentEvent reviewedEvent,
      String reviewingUserUuid) {
    reviewedEvent.setStatus(approvalStatus);
    reviewedEvent.setDescription(comments);
    reviewedEvent.setEventPerformerUuid(reviewingUserUuid);

    boolean isApproved = reviewedEvent.getStatus() == EventStatus.SUCCESSFUL;
    boolean isCompleted = false;
    if (isApproved) {
      isCompleted = completeApprovedDeployment(deployment, reviewedEvent);
    }
    else {
      isCompleted = completeRejectedDeployment(deployment, reviewedEvent);
    }

    // isCompleted is false when the store refused the combined status and event update. In that
    // case no approval or rejection message is logged, and the stored REVIEWED event is returned
    // with accepted false.
    if (isCompleted) {
      String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
          "text.java.com.torneno.core.design-deployments.resources",
          isApproved ? REVIEWED_APPROVED_KEY : REVIEWED_REJECTED_KEY,
          deploymentDocumentManager.getDeploymentLogLocale(),
          new Object[] { deployment.toString() });
      deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Level.INFO, logMessage));
      return new DeploymentReviewSummary(reviewedEvent, true);
    }

    return new DeploymentReviewSummary(getCompletedReviewedEvent(deployment, reviewedEvent), false);
  }

  /**
   * Logs the skip, creates a new REVIEWED event with status SKIPPED rather than updating an
   * existing one, and activates the next action at once so the flow continues without a reviewer.
   * The result is reported as accepted.
   */
  DeploymentReviewSummary skipReviewedEvent(Deployment deployment) {
    String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.design-deployments.resources",
        REVIEWED_SKIPPED_KEY,
        deploymentDocumentManager.getDeploymentLogLocale(),
        new Object[] { deployment.toString() });
    deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Level.INFO, logMessage));

    DeploymentEvent deploymentReviewedEvent = new DeploymentEvent.DeploymentEventBuilder()
        .setName(REVIEWED)
        .setStatus(SKIPPED)
        .setDeployment(deployment)
        .build();
    deploymentManager.getDeploymentService().createDeploymentEvent(deployment, deploymentReviewedEvent);
    activateNextAction(deployment, deploymentReviewedEvent);
    return new DeploymentReviewSummary(deploymentReviewedEvent, true);
  }

  /**
   * Informs both the notifier, which reports that the deployment finished on its target, and the
   * status handler through a queued status message.
   */
  private void notifyAboutFailedOrRejectedDeployment(Deployment deployment, DeploymentEvent reviewedEvent) {
    deploymentNotifier.notifyThatDeploymentFinishedOnTarget(deployment, reviewedEvent);
    queueStatusMessage(deployment, reviewedEvent, DeploymentHandlerType.STATUS_HANDLER_ID);
  }

  private boolean completeApprovedDeployment(Deployment deployment, DeploymentEvent reviewedEvent) {
    // Status is changed on the in-memory deployment before the store call, and the next action is
    // activated only if the update succeeded.
    deployment.setStatus(Status.IN_PROGRESS);
    boolean isUpdated = deploymentManager.getDeploymentService().updateDeploymentStatusAndEvent(
        deployment,
        reviewedEvent,
        AVAILABLE);
    if (isUpdated) {
      // Activate the next action for this deployment
      activateNextAction(deployment, reviewedEvent);
    }
    return isUpdated;
  }

  private boolean completeRejectedDeployment(Deployment deployment, DeploymentEvent reviewedEvent) {
    // Notifications go out only after the rejected status and event are stored; a refused update
    // returns false and sends nothing.
    deployment.setStatus(Status.REJECTED);
    if (deploymentManager.getDeploymentService().updateDeploymentStatusAndEvent(deployment, reviewedEvent, AVAILABLE)) {
      notifyAboutFailedOrRejectedDeployment(deployment, reviewedEvent);
      return true;
    }
    return false;
  }

  /**
   * Looks up the stored REVIEWED event by deployment id, falls back to the given event when none
   * is found, and logs a warning with the result. Every caller uses it on a path where the review
   * was not applied.
   */
  private DeploymentEvent getCompletedReviewedEvent(Deployment deployment, DeploymentEvent reviewedEvent) {
    DeploymentEvent queriedEvent = deploymentManager.getDeploymentService()
        .getDeploymentEventByName(deployment.getId(), REVIEWED);
    if (queriedEvent == null) {
      queriedEvent = reviewedEvent;
    }

    LOG.warn(
        "[{}] Failed to {}\nLatest Deployment Event: {}",
        deployment.getUuid(),
        FAILED_ACTION_TEXT,
        queriedEvent);

    return queriedEvent;
  }

}
