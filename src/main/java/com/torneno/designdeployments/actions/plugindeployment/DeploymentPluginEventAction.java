/*
 * Installs the plug-in jars carried by a deployment onto this environment as one step in a chain
 * of deployment event actions, and reverts them when installation fails. prepare logs a queue line
 * and sends a message token on the import topic. doExecute runs deployPlugin under the deployment
 * user and then activates the next action, with a notification only if the source environment
 * advertises plug-in event support. deployPlugin records which plug-ins are new and builds a
 * backup document from the listed keys before installing from the deployment's zip. On an
 * exception it records the failure, uninstalls the new plug-ins and reinstalls from the backup,
 * and the backup document is deleted whenever it was created.
 */
package com.torneno.designdeployments.actions.plugindeployment;

import com.torneno.common.monitoring.ProductMetricsRecorder;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.core.DeploymentMessageSender;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.data.DeploymentPluginPackager;
import com.torneno.designdeployments.exception.DeploymentPluginsDisabledException;
import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.torneno.designdeployments.util.RunAsUserEscalator;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.plugins.DeployCloudPluginHttpPostRequestor;
import com.torneno.plugins.DeployPluginService;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.common.collect.ImmutableSet;

import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeploymentPluginEventAction extends DeploymentEventAction {

  /**
   * Log message keys resolved against the design-deployments bundle in the deployment log locale;
   * the start and finish pairs are passed into installPluginsFromZip, so the same loop logs both
   * forward installs and reverts.
   */
  static final String PLUGIN_START_KEY = "deployAcrossEnvironments.log.plugin.start";
  static final String PLUGIN_FINISH_KEY = "deployAcrossEnvironments.log.plugin.finish";
  static final String PLUGIN_REVERT_VERSION_START_KEY = "deployAcrossEnvironments.log.plugin.revert.version.start";
  static final String PLUGIN_REVERT_FINISH_KEY = "deployAcrossEnvironments.log.plugin.revert.finish";
  static final String PLUGIN_SECURITY_VIOLATION_KEY = "deployAcrossEnvironments.log.plugin.security";

  private static final String DEPLOY_PLUGIN_ERROR = "deployAcrossEnvironments.log.plugin.error";
  private static final String PLUGIN_EMPTY_KEY = "deployAcrossEnvironments.log.plugin.empty";
  private static final String PLUGIN_SECTION_HEADER_KEY = "deployAcrossEnvironments.log.pluginTitle";
  private static final String PLUGIN_REVERT_KEY = "deployAcrossEnvironments.log.plugin.revert";
  private static final String PLUGIN_REVERT_ERROR = "deployAcrossEnvironments.log.plugin.revert.error";
  private static final String PLUGIN_REVERT_NEW_START_KEY = "deployAcrossEnvironments.log.plugin.revert.new.start";
  private static final String PLUGIN_QUEUE_IMPORT_KEY = "deployAcrossEnvironments.log.plugin.queue";

  private static final Logger LOG = LoggerFactory.getLogger(DeploymentPluginEventAction.class);

  private final DeployPluginService deployPluginService;
  private final ConnectedEnvironmentsService connectedEnvironmentsService;
  private final DeploymentNotifier deploymentNotifier;
  private final DeploymentPluginPackager deploymentPluginPackager;
  private final RunAsUserEscalator runAsUserEscalator;
  private final ProductMetricsRecorder productMetricsRecorder;

  /**
   * Every instance registers under the PLUGIN_INSTALLED event name; subclasses supply only the
   * version, and nextEvent is the action activated after a successful install.
   */
  DeploymentPluginEventAction(DeploymentManager deploymentManager, DeployPluginService deployPluginService, int version,
      DeploymentEventAction nextEvent, ConnectedEnvironmentsService connectedEnvironmentsService,
      DeploymentNotifier deploymentNotifier, DeploymentPluginPackager deploymentPluginPackager,
      RunAsUserEscalator runAsUserEscalator, ProductMetricsRecorder productMetricsRecorder) {
    super(deploymentManager, DeploymentEvent.EventName.PLUGIN_INSTALLED, version, nextEvent);
    this.deployPluginService = deployPluginService;
    this.connectedEnvironmentsService = connectedEnvironmentsService;
    this.deploymentNotifier = deploymentNotifier;
    this.deploymentPluginPackager = deploymentPluginPackager;
    this.runAsUserEscalator = runAsUserEscalator;
    this.productMetricsRecorder = productMetricsRecorder;
  }

  @Override
  public DeploymentEvent prepare(Deployment deployment, DeploymentEvent.EventStatus previousEventStatus) {
    // Starts null so that if initializeDeploymentEvent throws, onFailure is called with a null
    // latest event; prepare then returns that null or the initialized event, not the failed event
    // onFailure builds.
    DeploymentEvent deploymentEvent = null;
    try {
      deploymentEvent = initializeDeploymentEvent(deployment);

      // The same token is both written to the log, through its toString, and sent below, so the
      // logged line matches the queued message.
      DeploymentMessageToken deploymentMessageToken = new DeploymentMessageToken(
          deployment.getUuid(),
          deployment.getName(),
          deploymentEvent.getName().name(),
          deploymentEvent.getVersionId().intValue(),
          DeploymentHandlerType.NONE_HANDLER_ID
      );

      String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
          "text.java.com.torneno.core.design-deployments.resources", PLUGIN_QUEUE_IMPORT_KEY,
          deploymentDocumentManager.getDeploymentLogLocale(), new Object[]{deploymentMessageToken.toString()});
      deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, logMessage));

      deploymentManager.getDeploymentMessageSender(DeploymentMessageSender.MessageType.DEPLOYMENT_IMPORT_TOPIC_V1)
          .sendDeploymentMessage(deploymentMessageToken);
    } catch (Exception error) {
      onFailure(deployment, deploymentEvent, DEPLOY_PLUGIN_ERROR, error);
    }
    return deploymentEvent;
  }

  /**
   * Records the failure, then sends the finished-on-target notification and a status message, so
   * each call yields one notification for the failed event.
   */
  @Override
  public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent, String actionText, Exception error) {
    DeploymentEvent failedEvent = createAndLogFailedDeploymentEvent(deployment, latestDeploymentEvent, actionText, error);
    queueMessage(deployment, failedEvent);
    return failedEvent;
  }

  /**
   * Writes the localized error, with the exception attached, to the log document named by the
   * deployment's uuid and log doc id; unlike onFailure it sends no notification or status message.
   */
  DeploymentEvent createAndLogFailedDeploymentEvent(Deployment deployment, DeploymentEvent latestDeploymentEvent,
      String actionText, Exception error) {
    String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.design-deployments.resources", DEPLOY_PLUGIN_ERROR,
        deploymentDocumentManager.getDeploymentLogLocale(), new Object[]{error.getLocalizedMessage()});
    deploymentDocumentManager.logDiagnostic(deployment.getUuid(), new Diagnostic(Diagnostic.Level.ERROR, error, errorMessage),
        deployment.getDeploymentLogDocId());
    return updateOrCreateFailedDeploymentEvent(deployment, latestDeploymentEvent, actionText, error);
  }

  /**
   * The notification is sent before the status message is queued with STATUS_HANDLER_ID.
   */
  private void queueMessage(Deployment deployment, DeploymentEvent deploymentEvent) {
    deploymentNotifier.notifyThatDeploymentFinishedOnTarget(deployment, deploymentEvent);
    queueStatusMessage(deployment, deploymentEvent, DeploymentHandlerType.STATUS_HANDLER_ID);
  }

  @Override
  public String getSectionHeaderKey() {
    return PLUGIN_SECTION_HEADER_KEY;
  }

  @Override
  protected DeploymentEvent doExecute(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
    try {
      // deployPlugin handles its own exceptions, so whether the chain continues is decided from
      // the event status afterwards rather than by an exception reaching this method.
      runAsUserEscalator.runAs(deploymentManager.getDeploymentUsername(),
          () -> deployPlugin(deployment, latestDeploymentEvent));

      if (latestDeploymentEvent.getStatus() != DeploymentEvent.EventStatus.FAILED) {
        // Only the choice between notifying and not depends on the source environment; both paths
        // activate the next action.
        if (isPluginEventSupportedOnSource(deployment)) {
          activateNextActionWithNotification(deployment, latestDeploymentEvent);
        } else {
          activateNextAction(deployment, latestDeploymentEvent);
        }
      }
    } catch (Exception error) {
      // Reached by failures of escalation, the capability check or activating the next action, and
      // by any exception that escapes deployPlugin's own failure handling.
      return onFailure(deployment, latestDeploymentEvent, DEPLOY_PLUGIN_ERROR, error);
    }
    return latestDeploymentEvent;
  }

  /**
   * The four locals stay null until setup reaches them, which is how rollback and the finally
   * block tell how far it got; for example, if getPluginsNotCurrentlyInstalled throws, the backup
   * id is still null, so nothing is reverted or deleted.
   */
  void deployPlugin(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
    Long pluginsBackupDocId = null;
    BiMap<String, String> filenameToPluginKeys = null;
    Set<String> pluginsNotCurrentlyInstalled = null;
    Map<String, String> revertFilenameToPluginKeys = null;

    try {
      if (deployment.getPluginJarsDocId() != null) {
        // Throwing here lands in the catch below, so a disabled environment yields a failed event
        // with no rollback, since nothing was backed up yet.
        if (!deploymentManager.shouldAllowPluginDeployments()) {
          throw new DeploymentPluginsDisabledException("Plug-in deployments are not allowed on this environment");
        }

        // ImmutableBiMap rejects duplicate jar file names and duplicate keys by throwing, which
        // also fails the deployment before any backup exists.
        filenameToPluginKeys = createBiMapOfFilenameToPluginKey(deployment.getDeploymentPlugins());
        List<String> pluginKeyList = deployment.getDeploymentPlugins()
            .stream()
            .map(plugin -> plugin.getKey())
            .collect(Collectors.toList());

        // Computed before installing, because afterwards every listed key would be installed;
        // these new keys are the ones rollback uninstalls instead of restoring.
        pluginsNotCurrentlyInstalled = deploymentPluginPackager.getPluginsNotCurrentlyInstalled(ImmutableSet.copyOf(pluginKeyList));
        // The backup document is later read as a zip during rollback, and
        // revertFilenameToPluginKeys maps its entry names back to plug-in keys.
        pluginsBackupDocId = deploymentPluginPackager.buildPluginDoc(deployment.getName() + "-backup", pluginKeyList);
        revertFilenameToPluginKeys = deploymentPluginPackager.buildFilenameToKeyMap(pluginKeyList);

        // isRevert is false, so on cloud sites entries go through copyPluginAndInstall and the
        // plug-in count metric may be recorded.
        installPluginsFromZip(deployment, filenameToPluginKeys, deployment.getPluginJarsDocId(), PLUGIN_START_KEY, PLUGIN_FINISH_KEY, false);

        latestDeploymentEvent.setStatus(DeploymentEvent.EventStatus.SUCCESSFUL);
        deploymentManager.getDeploymentService().updateDeploymentStatusAndEvent(deployment, latestDeploymentEvent, DeploymentEvent.EventStatus.AVAILABLE);
      } else {
        // With no plug-in zip, the step logs the empty message and becomes SKIPPED; because the
        // status is not FAILED, doExecute still activates the next action.
        String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
            "text.java.com.torneno.core.design-deployments.resources", PLUGIN_EMPTY_KEY,
            deploymentDocumentManager.getDeploymentLogLocale(), new Object[0]);
        deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));

        latestDeploymentEvent.setStatus(DeploymentEvent.EventStatus.SKIPPED);
        deploymentManager.getDeploymentService().updateDeploymentStatusAndEvent(deployment, latestDeploymentEvent, DeploymentEvent.EventStatus.AVAILABLE);
      }
    } catch (Exception ex) {
      // onFailure runs inside try with rollback in finally, so the revert is attempted even if
      // recording the failure throws, and that exception then propagates to doExecute.
      try {
        onFailure(deployment, latestDeploymentEvent, DEPLOY_PLUGIN_ERROR, ex);
      } finally {
        rollbackPlugins(deployment, pluginsBackupDocId, filenameToPluginKeys, pluginsNotCurrentlyInstalled, revertFilenameToPluginKeys);
      }
    } finally {
      // Runs after rollback on the failure path, so the backup is read before it is deleted; on
      // success it only removes the temporary document.
      if (pluginsBackupDocId != null) {
        deploymentDocumentManager.deleteTemporaryDocument(pluginsBackupDocId);
      }
    }
  }

  /**
   * New plug-ins are uninstalled first, then the backup is reinstalled with isRevert true, which
   * uses installPlugin even on cloud sites and records no metric; revert errors are only logged,
   * so the original failure stays the outcome.
   */
  private void rollbackPlugins(Deployment deployment, Long pluginsBackupDocId, BiMap<String, String> filenameToPluginKeys,
      Set<String> pluginsNotCurrentlyInstalled, Map<String, String> revertFilenameToPluginKeys) {
    // We only want to revert plug-in deployments, if we backed up the plug-ins in the beginning. Otherwise there is nothing to revert.
    if (pluginsBackupDocId != null) {
      try {
        String revertMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
            "text.java.com.torneno.core.design-deployments.resources", PLUGIN_REVERT_KEY,
            deploymentDocumentManager.getDeploymentLogLocale(), new Object[0]);
        deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, revertMessage));

        // Revert all currently installed plugins found in pluginsBackupDocId
        revertNewPlugins(deployment, filenameToPluginKeys.inverse(), pluginsNotCurrentlyInstalled);
        installPluginsFromZip(deployment, revertFilenameToPluginKeys, pluginsBackupDocId, PLUGIN_REVERT_VERSION_START_KEY,
            PLUGIN_REVERT_FINISH_KEY, true);
      } catch (Exception revertEx) {
        String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
            "text.java.com.torneno.core.design-deployments.resources", PLUGIN_REVERT_ERROR,
            deploymentDocumentManager.getDeploymentLogLocale(), new Object[]{revertEx.getLocalizedMessage()});
        deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.ERROR, revertEx, errorMessage));
      }
    }
  }

  /**
   * Uninstall new plug-ins which are not currently installed on the target.
   *
   * @param deployment                 - used for logging
   * @param pluginKeysToFilename       - map of plugin key to file name to be installed
   * @param pluginsNotCurrentlyPresent - set of plug-ins not currently installed on the target
   */
  void revertNewPlugins(Deployment deployment, BiMap<String, String> pluginKeysToFilename, Set<String> pluginsNotCurrentlyPresent)
      throws PrivilegeException {
    // An empty set does nothing; the filename from the inverse map is used only in log messages,
    // while uninstallation is by key, so a key missing from the map still gets uninstalled and
    // logs a null filename.
    for (String pluginToRevert : pluginsNotCurrentlyPresent) {
      String pluginFilename = pluginKeysToFilename.get(pluginToRevert);

      String startMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
          "text.java.com.torneno.core.design-deployments.resources", PLUGIN_REVERT_NEW_START_KEY,
          deploymentDocumentManager.getDeploymentLogLocale(), new Object[]{pluginFilename});
      deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, startMessage));

      deployPluginService.uninstallPlugin(pluginToRevert);

      String finishMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
          "text.java.com.torneno.core.design-deployments.resources", PLUGIN_REVERT_FINISH_KEY,
          deploymentDocumentManager.getDeploymentLogLocale(), new Object[]{pluginFilename});
      deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, finishMessage));
    }
  }

  /**
   * Reads the flag from the suite configuration on each call; the method is package-visible so it
   * can be overridden.
   */
  boolean isCloudSite() {
    return ConfigurationFactory.getConfiguration(SuiteConfiguration.class).isCloudSite();
  }

  /**
   * Iterate through each plug-in in the supplied zip file and install it on the target
   *
   * @param deployment                - used for logging
   * @param filenameToPluginKeys      - map of path (e.g. "global@etc/signature.jar") to plug-in key (e.g. "global/signature.jar")
   * @param pluginsDocumentId         - zip file location that contains the plug-ins
   * @param startKey                  - key for internationalized string to use when starting the deployment of a plug-in
   * @param finishKey                 - key for internationalized string to use when finishing the deployment of a plug-in
   * @param isRevert - is plug-in deployment a revert
   */
  void installPluginsFromZip(Deployment deployment, Map<String, String> filenameToPluginKeys, Long pluginsDocumentId,
      String startKey, String finishKey, boolean isRevert) throws Exception {
    // try-with-resources closes the zip even when an install throws partway through; entries
    // already installed stay installed, and the exception propagates to the caller.
    try (ZipFile zip = deploymentDocumentManager.resolveDocumentAsZip(pluginsDocumentId)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();
      long numberOfPluginsDeployed = 0;
      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        String entryName = entry.getName();
        // Entry names containing ".." are logged as a warning, skipped and not counted; for
        // example "../x.jar" is neither uninstalled nor installed.
        if (entryName != null && entryName.contains("..")) {
          String securityViolationMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
              "text.java.com.torneno.core.design-deployments.resources", PLUGIN_SECURITY_VIOLATION_KEY,
              deploymentDocumentManager.getDeploymentLogLocale(), new Object[]{entry.getName()});
          deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.WARN, securityViolationMessage));
          continue;
        }

        String startMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
            "text.java.com.torneno.core.design-deployments.resources", startKey,
            deploymentDocumentManager.getDeploymentLogLocale(), new Object[]{entry.getName()});
        deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, startMessage));

        // The existing plug-in for this entry is uninstalled before the new jar is installed; the
        // key is looked up by the entry's full name, so zip entry names must match the map's file
        // names.
        deployPluginService.uninstallPlugin(filenameToPluginKeys.get(entryName));
        // Only forward installs on cloud sites use copyPluginAndInstall, each with a fresh
        // requestor; reverts and non-cloud sites install the stream directly.
        if (!isRevert && isCloudSite()) {
          deployPluginService.copyPluginAndInstall(zip.getInputStream(entry), entryName, getDeployCloudPluginHttpPostRequestor());
        } else {
          deployPluginService.installPlugin(zip.getInputStream(entry), entryName);
        }

        // Counts installed entries only; a zip with three jars, one of them named with "..", gives
        // 2.
        numberOfPluginsDeployed++;

        String finishMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
            "text.java.com.torneno.core.design-deployments.resources", finishKey,
            deploymentDocumentManager.getDeploymentLogLocale(), new Object[]{entryName});
        deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, finishMessage));
      }

      // The metric is recorded only for forward installs of external deployment types that
      // installed at least one plug-in.
      if (!isRevert && numberOfPluginsDeployed > 0 && deployment.getType().isExternal()) {
        productMetricsRecorder.recordProductMetricsDataWithMetric("deploymentApi.deploy.objectCounts.plugins", numberOfPluginsDeployed);
      }
    }
  }

  /**
   * A new requestor is created on every call; the package-visible factory lets it be replaced.
   */
  DeployCloudPluginHttpPostRequestor getDeployCloudPluginHttpPostRequestor() {
    return new DeployCloudPluginHttpPostRequestor();
  }

  private boolean isPluginEventSupportedOnSource(Deployment deployment) {
    Long remoteEnvId = deployment.getRemoteEnvId();
    // A negative remote environment id returns false without querying connected environments.
    if (remoteEnvId < 0) {
      return false;
    }

    try {
      // Needs both the update handler feature enabled on the source and the PLUGIN_EVENT_SUPPORTED
      // capability; any exception is logged and treated as unsupported.
      if (!connectedEnvironmentsService.isFeatureEnabledOnEnvironment(remoteEnvId,
          DeploymentHandlerType.UPDATE_HANDLER_ID.getHandlerId())) {
        return false;
      }
      return connectedEnvironmentsService.getEnvironmentFeatureCapabilities(remoteEnvId,
          DeploymentHandlerType.UPDATE_HANDLER_ID.getHandlerId())
          .contains("PLUGIN_EVENT_SUPPORTED");
    } catch (Exception e) {
      LOG.error(DEPLOY_PLUGIN_ERROR, e);
      return false;
    }
  }

  /**
   * Maps each jar file name to its plug-in key; the bimap's inverse is what revertNewPlugins uses
   * to turn keys back into file names for logging.
   */
  private BiMap<String, String> createBiMapOfFilenameToPluginKey(Set<DeploymentPlugin> plugins) {
    ImmutableBiMap.Builder<String, String> filenameToKeysBuilder = ImmutableBiMap.builder();
    for (DeploymentPlugin plugin : plugins) {
      filenameToKeysBuilder.put(plugin.getJarFileName(), plugin.getKey());
    }
    return filenameToKeysBuilder.build();
  }
}
