/*
 * Listens for deployment status messages and, once a non-manual, non-rejected deployment reaches a
 * terminal status, starts the post-deployment process model configured on each of its
 * applications. The constructor subscribes the instance to the deployment message agent, and
 * processDeploymentMessage filters each message. kickOffProcess resolves applications and model
 * ids through DeploymentProcessHelper. startProcessPerApplication starts each process as the
 * deployment user and stores the new process instance id on the DeploymentApp, so later messages
 * for the same deployment are skipped. Failures become INFO diagnostics in the deployment log,
 * error log entries and a failure metric, and are not propagated.
 */
package com.torneno.designdeployments.postdeployprocess;

import com.torneno.applications.PostDeploymentProcessAccessor;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.core.DeploymentMessageSender.MessageType;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.MessageObserver;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessModel;
import com.torneno.suiteapi.process.ProcessStartConfig;
import com.torneno.suiteapi.process.ProcessVariable;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExecutePostDeployProcess implements MessageObserver {

  private static final Logger LOG = LoggerFactory.getLogger(ExecutePostDeployProcess.class);

  private static final String POST_DEPLOY_PROCESS_START_MESSAGE_KEY =
      "deployAcrossEnvironments.log.postDeploymentProcess";
  private static final String POST_DEPLOY_PROCESS_START_KEY =
      "deployAcrossEnvironments.log.postDeploymentProcess.start";
  private static final String POST_DEPLOY_PROCESS_EMPTY_KEY =
      "deployAcrossEnvironments.log.postDeploymentProcess.empty";
  private static final String POST_DEPLOY_PROCESS_FINISH_KEY =
      "deployAcrossEnvironments.log.postDeploymentProcess.finish";
  private static final String POST_DEPLOY_PROCESS_ERROR_KEY =
      "deployAcrossEnvironments.log.postDeploymentProcess.error";

  /**
   * This metric represents that a post-deployment process was found and successfully initiated
   */
  static final String POST_DEPLOY_PROCESS_INITIATION_SUCCEEDED_METRIC
      = "deployment.postProcess.initiated";

  /**
   * This metric captures deployments where we were attempting to initiate the post-deployment
   * process and failed for any reason
   */
  static final String POST_DEPLOY_PROCESS_INITIATION_FAILED_METRIC
      = "deployment.postProcess.initiateProcessFailed";

  private final ProcessDesignService processDesignService;
  private final ApplicationService applicationService;
  private final DeploymentService deploymentService;
  private final DeploymentManager deploymentManager;
  private final DeploymentDocumentManager deploymentDocumentManager;
  /**
   * Only deployment status topic messages are delivered to this observer.
   */
  private final Set<MessageType> supportedMessageTypes =
      Collections.singleton(MessageType.DEPLOYMENT_STATUS_TOPIC_V1);

  ExecutePostDeployProcess(ProcessDesignService processDesignService,
      ApplicationService applicationService,
      DeploymentManager deploymentManager) {
    this.processDesignService = processDesignService;
    this.applicationService = applicationService;
    this.deploymentManager = deploymentManager;
    // The deployment service and document manager are taken from the manager once, and all fields
    // are set before the instance is registered as an observer.
    this.deploymentService = deploymentManager.getDeploymentService();
    this.deploymentDocumentManager = deploymentManager.getDeploymentDocumentManager();

    deploymentManager.getDeploymentMessageAgent().addMessageObserver(this);
  }

  /**
   * Checks run in this order: manual deployment types are skipped, then deployments with any
   * stored process instance id, then rejected or non-terminal ones. SUCCESS is returned whenever
   * kickOffProcess was attempted, even if it returned SKIPPED or threw, because its own result is
   * not used here.
   */
  @Override
  public UpdateStatus processDeploymentMessage(DeploymentMessageToken message, MessageType senderType) {
    Deployment deployment = deploymentService.get(message.deploymentUuid);
    if (!isPostDeploymentProcessSupported(deployment)) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("The triggering of post-deployment Process Model is not supported for the "
                      + "deployment: {}",
                  deployment);
      }
      return UpdateStatus.SKIPPED;
    }

    List<DeploymentApp> deploymentAppsWithProcIds =
        DeploymentProcessHelper.getDeploymentAppWithPostDeploymentProcess(deployment);
    // A stored id means an earlier terminal message already started the process, so a second start
    // is avoided.
    if (!deploymentAppsWithProcIds.isEmpty()) {
      List<Long> procIds = deploymentAppsWithProcIds
          .stream()
          .map(DeploymentApp::getProcessInstanceId)
          .collect(Collectors.toList());
      LOG.warn("Cannot trigger a Process Model for deployment [{}] because ProcessInstanceId/s is"
                   + "/are already set to: {}.", deployment.getUuid(), procIds);
      return UpdateStatus.SKIPPED;
    }

    // REJECTED is checked before the terminal test, so a rejected deployment never starts a
    // process even though its status may be terminal.
    if (deployment.getStatus() != Deployment.Status.REJECTED && isTerminalEvent(message, deployment)) {
      try {
        kickOffProcess(deployment);
      } catch (Exception e) {
        logErrorInitiatingProcess(deployment, e);
      }
      return UpdateStatus.SUCCESS;
    }
    return UpdateStatus.SKIPPED;
  }

  private boolean isPostDeploymentProcessSupported(Deployment deployment) {
    return !deployment.getType().isManual();
  }

  private boolean isTerminalEvent(DeploymentMessageToken message, Deployment deployment) {
    // A stored terminal status is enough and avoids reading events. Otherwise the status is
    // derived from the event named in the message. A name not in EventName makes valueOf throw
    // IllegalArgumentException, which this method does not catch.
    if (deployment.getStatus() != null && deployment.getStatus().isTerminal()) {
      return true;
    }
    DeploymentEvent.EventName eventName = DeploymentEvent.EventName.valueOf(message.deploymentEventName);
    DeploymentEvent deploymentEvent =
        deploymentService.getDeploymentEventByName(deployment.getId(), eventName);
    Deployment.Status deploymentStatus = deploymentEvent.calculateDeploymentStatus(deployment, deploymentService);
    return deploymentStatus != null && deploymentStatus.isTerminal();
  }

  /**
   * Writes the start message to the deployment log document before any lookup, so it appears even
   * when nothing is started. Example: with three apps, one started, one unconfigured and one whose
   * model lookup fails, the method returns SUCCESS and records one failure metric and one success
   * metric.
   */
  UpdateStatus kickOffProcess(Deployment deployment) throws Exception {
    deploymentDocumentManager.logDeploymentMessage(
        POST_DEPLOY_PROCESS_START_MESSAGE_KEY,
        deployment.getDeploymentLogDocId());
    Optional<Map<DeploymentApp, Application>> optionalAppMap = getApplications(deployment);
    // An empty map comes from either no apps or a lookup failure. In the failure case the error
    // diagnostic is followed by this skipped diagnostic.
    if (!optionalAppMap.isPresent()) {
      logSkippedInitiatingProcess(deployment);
      return UpdateStatus.SKIPPED;
    }
    boolean hasDeploymentProcess = false;
    // The map is a HashMap, so the order in which the applications' processes start is not
    // defined.
    for (Map.Entry<DeploymentApp, Application> entry : optionalAppMap.get().entrySet()) {
      Application application = entry.getValue();
      Optional<Long> processModelIdOptional;
      try {
        processModelIdOptional = getProcessModelId(application);
      } catch (Exception e) {
        logErrorInitiatingProcess(deployment, e);
        // A failed model id lookup affects only this application; the remaining applications are
        // still tried.
        continue;
      }
      // An empty Optional means the application has no post-deployment process configured, so it
      // is skipped without a diagnostic.
      if (processModelIdOptional.isPresent()) {
        boolean wasInitiated = startProcessPerApplication(deployment,
                                                          entry.getKey(),
                                                          application,
                                                          processModelIdOptional.get());
        if (wasInitiated) {
          hasDeploymentProcess = true;
        }
      }
    }
    if (hasDeploymentProcess) {
      logFinishedInitiatingProcess(deployment);
      return UpdateStatus.SUCCESS;
    }
    // Reached when no application had a process or every start failed.
    logSkippedInitiatingProcess(deployment);
    return UpdateStatus.SKIPPED;
  }

  /**
   * Returns true only after a process was started and its instance id saved. The start diagnostic,
   * which reads the process model, and the parameter lookup share one try block, so a failing
   * model read returns false before any start.
   */
  private boolean startProcessPerApplication(Deployment deployment, DeploymentApp deploymentApp,
                                             Application application, Long processModelId)
      throws Exception {
    Optional<ProcessVariable> optionalProcessParameter;
    try {
      logStartedInitiatingProcess(deployment, processModelId);
      optionalProcessParameter = getProcessParameter(application, processModelId);
    } catch (Exception e) {
      logErrorInitiatingProcess(deployment, e);
      return false;
    }

    // If the model has no parameter with the configured name, the process starts with an empty
    // config and so receives no deployment UUID.
    ProcessStartConfig processStartConfig =
        optionalProcessParameter.map(
            processParameter -> prepareProcessStartConfig(deployment, processParameter))
            .orElseGet(ProcessStartConfig::new);

    // Initiate process
    return SpringSecurityContextHelper.runAs(deploymentManager.getDeploymentUsername(), () -> {
      Long processId;
      try {
        processId = processDesignService.initiateProcess(processModelId, processStartConfig);
      } catch (Exception e) {
        logErrorInitiatingProcess(deployment, e);
        return Boolean.FALSE;
      }
      // Saving the id is what makes processDeploymentMessage skip later messages for this
      // deployment.
      deploymentApp.setProcessInstanceId(processId);
      deploymentService.updateDeploymentApp(deploymentApp);
      return Boolean.TRUE;
    });
  }

  /**
   * Turns any lookup exception into an empty Optional after logging it, so kickOffProcess never
   * sees the exception.
   */
  private Optional<Map<DeploymentApp, Application>> getApplications(Deployment deployment) {
    try {
      return DeploymentProcessHelper.getApplications(deployment, applicationService, LOG);
    } catch (Exception e) {
      logErrorInitiatingProcess(deployment, e);
      return Optional.empty();
    }
  }

  private Optional<Long> getProcessModelId(Application application)
      throws InvalidProcessModelException, PrivilegeException {
    return DeploymentProcessHelper.getProcessModelId(application, processDesignService);
  }

  /**
   * Matches the parameter name exactly. A null configured name matches nothing, and if several
   * parameters share the name, findAny may return any of them.
   */
  private Optional<ProcessVariable> getProcessParameter(Application application, Long processModelId)
      throws Exception {
    ProcessVariable[] processModelParameters =
        processDesignService.getProcessModelParameters(processModelId);
    String paramName = PostDeploymentProcessAccessor.getPostDeploymentProcessParam(application);
    return Arrays.stream(processModelParameters)
                 .filter(param -> param.getName().equals(paramName))
                 .findAny();
  }

  private ProcessStartConfig prepareProcessStartConfig(Deployment deployment,
                                                       ProcessVariable deploymentParam) {
    // Modifies the ProcessVariable returned from the model's parameter list, setting its value to
    // the deployment UUID.
    deploymentParam.setValue(deployment.getUuid());
    return new ProcessStartConfig(new ProcessVariable[]{deploymentParam});
  }

  /**
   * Each call writes an INFO-level diagnostic, an error log entry and one failure metric. One
   * deployment can therefore record several failures, one per failing application or step.
   */
  private void logErrorInitiatingProcess(Deployment deployment, Exception e) {
    String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.design-deployments.resources",
        POST_DEPLOY_PROCESS_ERROR_KEY,
        deploymentDocumentManager.getDeploymentLogLocale(),
        deploymentDocumentManager.getCurrentConnectedEnvironmentDisplayName(),
        e.getMessage());
    deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));

    LOG.error("Failed to initiate the post deployment action for deployment [{}] on "
                  + "environment [{}] because of the error: [{}]",
              deployment.getUuid(),
              deploymentDocumentManager.getCurrentConnectedEnvironmentDisplayName(),
              e.getMessage(),
              e);

    ProductMetricsAggregatedDataCollector.recordData(POST_DEPLOY_PROCESS_INITIATION_FAILED_METRIC);
  }

  private void logSkippedInitiatingProcess(Deployment deployment) {
    String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.design-deployments.resources",
        POST_DEPLOY_PROCESS_EMPTY_KEY,
        deploymentDocumentManager.getDeploymentLogLocale());
    deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));
  }

  /**
   * Reads the process model to show its UUID and latest version; the exceptions it throws are
   * handled by startProcessPerApplication.
   */
  private void logStartedInitiatingProcess(Deployment deployment, Long processModelId)
      throws PrivilegeException, InvalidProcessModelException {
    ProcessModel processModel = processDesignService.getProcessModel(processModelId);
    String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.design-deployments.resources",
        POST_DEPLOY_PROCESS_START_KEY,
        deploymentDocumentManager.getDeploymentLogLocale(),
        processModel.getUuid(),
        processModel.getLatestVersion());
    deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));
  }

  /**
   * Called at most once per kickOffProcess, so the success metric counts deployments with at least
   * one started process, not individual processes.
   */
  private void logFinishedInitiatingProcess(Deployment deployment) {
    String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.design-deployments.resources",
        POST_DEPLOY_PROCESS_FINISH_KEY,
        deploymentDocumentManager.getDeploymentLogLocale(),
        deploymentDocumentManager.getCurrentConnectedEnvironmentDisplayName());
    deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));

    ProductMetricsAggregatedDataCollector
        .recordData(POST_DEPLOY_PROCESS_INITIATION_SUCCEEDED_METRIC);
  }

  @Override
  public Set<MessageType> getSupportedMessageTypes() {
    return supportedMessageTypes;
  }

  @Override
  public DeliveryPriority getDeliveryPriority() {
    return DeliveryPriority.MEDIUM;
  }
}
