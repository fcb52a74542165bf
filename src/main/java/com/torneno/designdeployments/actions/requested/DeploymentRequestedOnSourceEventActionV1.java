/*
 * Handles a deployment request on the source environment: it reactivates the deployment's attached
 * documents, validates and saves the deployment with a REQUESTED event, then sends the package to
 * the remote environment over HTTP. The target's reply, whether a successful event or an error
 * event, is copied onto the source event before both are saved together. Any exception in either
 * phase goes to onFailure, which updates or creates a failed event. Once sending has been
 * attempted, a cross-version metric may be recorded.
 */
package com.torneno.designdeployments.actions.requested;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.designdeployments.actions.DeploymentRequestedEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.messaging.DeploymentRequestMessageHandler;
import com.torneno.designdeployments.monitoring.DeploymentProductMetricName;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.exceptions.AppianErrorCode;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;

import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentRequestedOnSourceEventActionV1 extends DeploymentRequestedEventAction {

  private static final Logger LOG = LoggerFactory.getLogger(DeploymentRequestedOnSourceEventActionV1.class);

  private static final String REQUESTED_TITLE_KEY = "deployAcrossEnvironments.log.requestTitle";

  public DeploymentRequestedOnSourceEventActionV1(DeploymentManager deploymentManager) {
    super(deploymentManager, 1, null);
  }

  public DeploymentEvent executeRequest(Deployment deployment) {

    DeploymentService deploymentService = deploymentManager.getDeploymentService();
    ConnectedEnvironment env;
    // Kept null until built, so a failure before that point passes a null event to onFailure.
    DeploymentEvent requestedEventOnSource = null;
    try {
      LOG.info("[{}] Start the sending of the deployment package ...", deployment.getUuid());

      // Looked up before anything is saved; the same environment is used later for its name in log
      // output.
      env = deploymentManager.getConnectedEnvironmentsService().getConnectedEnvironment(deployment.getRemoteEnvId());

      reactivateIcfAndTemplate(deployment);
      deploymentManager.validateDeployment(deployment);

      // The status is set before the event is built, because the builder reads from the
      // deployment.
      deployment.setStatus(Deployment.Status.PENDING_REVIEW);
      requestedEventOnSource = DeploymentEvent.availableEventBuilder(DeploymentEvent.EventName.REQUESTED, deployment)
          .setEventPerformerUuid(deployment.getRequesterUuid())
          .build();

      // Uses the deployment returned by the save from here on, rather than the object passed in.
      deployment = deploymentService.createDeploymentAndEvent(deployment, requestedEventOnSource);
    } catch (Exception e) {
      return onFailure(deployment, requestedEventOnSource, "send", e);
    }
    // Runs outside the try block, so sendDeployment handles its own failures; env is always
    // assigned here, since any earlier exception returns.
    return sendDeployment(deployment, env, requestedEventOnSource);
  }

  /**
   * Callers must use executeRequest, because this action cannot run through the standard execute
   * path.
   */
  @Override
  public DeploymentEvent doExecute(Deployment deployment, DeploymentEvent ignored) {
    throw new UnsupportedOperationException("Request on Source doesn't support standard execute method");
  }

  @Override
  protected String getSectionHeaderKey() {
    return REQUESTED_TITLE_KEY;
  }

  @Override
  public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent, String actionText, Exception error) {
    // Used by both phases of the request with the action text "send".
    return updateOrCreateFailedDeploymentEvent(deployment, latestDeploymentEvent, actionText, error);
  }

  /**
   *  Shared logic to send the deployment to the connectedEnvironmentService and update objects with the target env's handler response
   */
  DeploymentEvent sendDeployment(Deployment deployment, ConnectedEnvironment env, DeploymentEvent requestedEventOnSource) {
    DeploymentRequestMessageHandler deploymentRequestMessageHandler = deploymentManager.getDeploymentRequestMessageHandler();
    try {
      // Builds the outgoing request body for the remote environment and sends it through the
      // handler's feature endpoint.
      HttpEntity outgoingMessage = deploymentRequestMessageHandler.createHttpRequest(deployment, deployment.getRemoteEnvId());
      HttpResponse response = deploymentManager.getConnectedEnvironmentsService()
          .makeFeatureRequest(deployment.getRemoteEnvId(), deploymentRequestMessageHandler.getHandlerId(), outgoingMessage);

      //the response message will be either a successful requested event returned by the target, or an error requested event describing any error the target encountered
      DeploymentEvent requestedEventFromTarget = deploymentRequestMessageHandler.processHttpResponse(response);
      // Overwrites the source event's name, status, error code and timestamp with the target's
      // values, so the source record shows what happened on the target.
      requestedEventOnSource.setName(requestedEventFromTarget.getName());
      requestedEventOnSource.setStatus(requestedEventFromTarget.getStatus());
      requestedEventOnSource.setErrorCode(requestedEventFromTarget.getErrorCode());
      requestedEventOnSource.setTimestamp(requestedEventFromTarget.getTimestamp());

      DeploymentEvent.EventStatus status;

      if (requestedEventOnSource.getStatus() == DeploymentEvent.EventStatus.SUCCESSFUL) {
        LOG.info("[{}] The deployment package has been successfully sent to the target connected environment '{}'.", deployment.getUuid(), env.getName());
        status = DeploymentEvent.EventStatus.AVAILABLE;  // Update Event and Deployment Status
      } else {
        // Logs the error code and its message in US English, whatever the user's locale.
        LOG.warn("[{}] An error occurred on the target ({}). {}",
           new Object[] {deployment.getUuid(), requestedEventOnSource.getErrorCode(), AppianErrorCode.toErrorCode(requestedEventOnSource.getErrorCode()).getMessage(new LocaleFormatter(Locale.US))});
        status = DeploymentEvent.EventStatus.AVAILABLE;  // Update Event and Deployment Status
      }

      // Saves the deployment and event together with the status chosen above.
      deploymentManager.getDeploymentService().updateDeploymentStatusAndEvent(deployment, requestedEventOnSource, status);

      return requestedEventOnSource;

    } catch (Exception e) {
      // Both network failures and reply-processing failures go here, along with any failure in the
      // final save.
      return onFailure(deployment, requestedEventOnSource, "send", e);
    } finally {
      // Runs on success and on failure, so a cross-version attempt is counted even when sending
      // fails.
      recordCrossVersionMetric(deployment);
    }
  }

  private void recordCrossVersionMetric(Deployment deployment) {
    // Records a metric only when the major-version comparison for the remote environment is
    // negative.
    if (deploymentManager.getDeploymentVersionedTransitMarshaller().getAppianEnvVersionComparator().compareAppianMajorVersions(deployment.getRemoteEnvId()) < 0) {
      String crossVersionMetricName;
      // A null reused deployment id means a new deployment and counts as a deploy; otherwise it
      // counts as a reuse.
      if (deployment.getReusedDeploymentUuid() == null) {
        crossVersionMetricName = DeploymentProductMetricName.DEPLOY_TO_HIGHER_ENV_COUNTER.getMetricName();
      } else {
        crossVersionMetricName = DeploymentProductMetricName.REUSE_TO_HIGHER_ENV_COUNTER.getMetricName();
      }

      ProductMetricsAggregatedDataCollector.recordData(crossVersionMetricName);
    }
  }

  /**
   * Both documents are optional; each id that is present is moved into the folder and reactivated.
   * An AppianException from either reaches the catch in executeRequest.
   */
  private void reactivateIcfAndTemplate(Deployment deployment) throws AppianException {
    Long deploymentIcf = deployment.getEnvConfigDoc();
    if (deploymentIcf != null) {
      deploymentDocumentManager.moveDocumentIntoIxFolderAndReactivate(deploymentIcf, false);
    }
    Long deploymentIcfTemplate = deployment.getIcfTemplateRefId();
    if (deploymentIcfTemplate != null) {
      deploymentDocumentManager.moveDocumentIntoIxFolderAndReactivate(deploymentIcfTemplate, false);
    }
  }

}
