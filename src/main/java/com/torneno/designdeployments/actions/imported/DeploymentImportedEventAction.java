/*
 * Runs the import step of a deployment and records its outcome on the latest deployment event.
 * doExecute runs performImport under the user from getUsernameForImport, then hands on to the next
 * action unless the event ended FAILED. performImport chooses one of three paths from the
 * documents the deployment carries: skip the import, run only the non-package importers, or import
 * a package through importPackage. Each path sets the event status and writes localized
 * diagnostics to the deployment log. Failures are routed to onFailure, which logs the error, marks
 * the event failed and notifies the target.
 */
package com.torneno.designdeployments.actions.imported;

import com.torneno.applications.ImportDetails;
import com.torneno.applications.ImportDetailsWithErrorsAndIdMap;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.actions.portal.DeploymentPortalEventAction;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentPortal;
import com.torneno.designdeployments.portals.PortalDependencyCalculator;
import com.torneno.designdeployments.util.RunAsUserEscalator;
import com.torneno.features.FeatureToggleClient;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.ImportOperation;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.ix.diagnostics.ImportDiagnostics;
import com.torneno.ix.icf.NonPackageDiagnosticConsumer;
import com.torneno.ix.icf.NonPackageIcfImporter;
import com.torneno.ix.transaction.ImportRollbackPolicy;
import com.torneno.ix.transaction.ImportRollbackType;
import com.torneno.ix.xml.InvalidPackageException;
import com.torneno.object.action.ImportReaction;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.knowledge.Document;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Abstract base for versioned import actions; subclasses fix the version number and the portal
 * action that runs next.
 */
public abstract class DeploymentImportedEventAction extends DeploymentEventAction {

  /**
   * Action text passed to onFailure by every failure path in this class, from doExecute, prepare
   * and performImport.
   */
  static final String FAILED_ACTION_TEXT = "Import the deployment";

  /**
   * Bundle name used for every localized log message built in this class.
   */
  private static final String DESIGN_DEPLOYMENTS_RESOURCES = "text.java.com.torneno.core.design-deployments.resources";

  private static final String IMPORT_START_MESSAGE_KEY = "deployAcrossEnvironments.log.importTitle";
  private static final String IMPORT_START_KEY = "deployAcrossEnvironments.log.import.start";
  private static final String IMPORT_ERROR_KEY = "deployAcrossEnvironments.log.import.error";
  private static final String IMPORT_ROLLBACK_SUCCESS_KEY = "deployAcrossEnvironments.log.import.rolledBackSuccess";
  private static final String IMPORT_ROLLBACK_ERROR_KEY = "deployAcrossEnvironments.log.import.rolledBackError";
  private static final String IMPORT_ROLLBACK_WARNING_KEY = "deployAcrossEnvironments.log.import.rolledBackWarning";
  private static final String IMPORT_FINISH_KEY = "deployAcrossEnvironments.log.import.finish";
  private static final String NO_IMPORT_ROLLBACK_WITH_DDLS = "deployAcrossEnvironments.log.import.noImportRollbackWithDdls";
  private static final String PACKAGE_EMPTY_KEY = "deployAcrossEnvironments.log.import.empty";

  private static final String IMPORT_ICF_START_KEY = "deployAcrossEnvironments.log.import.icfStart";
  private static final String IMPORT_ICF_FINISH_KEY = "deployAcrossEnvironments.log.import.icfFinish";

  /**
   * Supplies the ImportFacade and runs the import in importPackage.
   */
  private final ImportReaction importReaction;
  private final DeploymentNotifier deploymentNotifier;
  private final RunAsUserEscalator runAsUserEscalator;
  private final NonPackageIcfImporter nonPackageIcfImporter;
  /**
   * May be null; setDeploymentPortals skips portal calculation in that case.
   */
  private final PortalDependencyCalculator portalDependencyCalculator;
  private final FeatureToggleClient featureToggleClient;

  /**
   * Package-private, so only subclasses in this package can build it; the event name is fixed to
   * IMPORTED and the version comes from the subclass.
   */
  DeploymentImportedEventAction(DeploymentManager deploymentManager, ImportReaction importReaction,
                                DeploymentPortalEventAction nextAction, DeploymentNotifier deploymentNotifier, int version,
                                RunAsUserEscalator runAsUserEscalator,
                                NonPackageIcfImporter nonPackageIcfImporter,
                                PortalDependencyCalculator portalDependencyCalculator,
                                FeatureToggleClient featureToggleClient) {
    super(deploymentManager, DeploymentEvent.EventName.IMPORTED, version, nextAction);
    this.importReaction = importReaction;
    this.deploymentNotifier = deploymentNotifier;
    this.runAsUserEscalator = runAsUserEscalator;
    this.nonPackageIcfImporter = nonPackageIcfImporter;
    this.portalDependencyCalculator = portalDependencyCalculator;
    this.featureToggleClient = featureToggleClient;
  }

  protected final ImportReaction getImportReaction() {
    return importReaction;
  }

  protected final DeploymentNotifier getDeploymentNotifier() {
    return deploymentNotifier;
  }

  /**
   * performImport handles its own package-import failures, so an exception reaching the catch
   * comes from the user escalation, the non-package path or the skip path. Both SKIPPED and
   * SUCCESSFUL lead on to onSuccessfulImport.
   */
  @Override
  protected DeploymentEvent doExecute(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
    try {
      runAsUserEscalator.runAs(getUsernameForImport(deployment), () -> {
        performImport(deployment, latestDeploymentEvent);
      });

      if (latestDeploymentEvent.getStatus() != DeploymentEvent.EventStatus.FAILED) {
        onSuccessfulImport(deployment, latestDeploymentEvent);
      }
      return latestDeploymentEvent;
    } catch (Exception error) {
      return onFailure(deployment, latestDeploymentEvent, FAILED_ACTION_TEXT, error);
    }
  }

  /**
   * Overridable hook; the default runs the import as the deployment manager's deployment user.
   */
  protected String getUsernameForImport(Deployment deployment) {
    return deploymentManager.getDeploymentUsername();
  }

  /**
   * Overridable hook run only when the event did not end FAILED; the default starts the next
   * action and sends a notification.
   */
  protected void onSuccessfulImport(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
    activateNextActionWithNotification(deployment, latestDeploymentEvent);
  }

  /**
   * If initializeDeploymentEvent throws, onFailure gets a null event and this method returns null.
   * If execute throws, the initialized event is returned and the event built by onFailure is
   * discarded.
   */
  @Override
  public DeploymentEvent prepare(Deployment deployment, DeploymentEvent.EventStatus previousEventStatus) {
    DeploymentEvent deploymentEvent = null;

    try {
      deploymentEvent = initializeDeploymentEvent(deployment);
      execute(deployment);
    } catch (Exception error) {
      onFailure(deployment, deploymentEvent, FAILED_ACTION_TEXT, error);
    }

    return deploymentEvent;
  }

  @Override
  protected String getSectionHeaderKey() {
    return IMPORT_START_MESSAGE_KEY;
  }

  /**
   * Logs the error by deployment UUID to the deployment log document, with the exception's
   * localized message in the text. It then updates or creates the failed event, notifies the
   * target and returns that event.
   */
  @Override
  public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent, String actionText, Exception error) {
    String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_RESOURCES, IMPORT_ERROR_KEY,
        deploymentDocumentManager.getDeploymentLogLocale(), error.getLocalizedMessage());
    deploymentDocumentManager.logDiagnostic(deployment.getUuid(), new Diagnostic(Diagnostic.Level.ERROR, error,
        errorMessage),
        deployment.getDeploymentLogDocId());
    DeploymentEvent failedDeploymentEvent = updateOrCreateFailedDeploymentEvent(deployment, latestDeploymentEvent, actionText, error);
    notifyAboutFailedDeployment(deployment, failedDeploymentEvent);
    return failedDeploymentEvent;
  }

  /**
   * Sends the finished-on-target notification and queues a status message for the status handler,
   * in that order.
   */
  protected void notifyAboutFailedDeployment(Deployment deployment, DeploymentEvent failedDeploymentEvent) {
    deploymentNotifier.notifyThatDeploymentFinishedOnTarget(deployment, failedDeploymentEvent);
    queueStatusMessage(deployment, failedDeploymentEvent, DeploymentHandlerType.STATUS_HANDLER_ID);
  }

  /**
   * No package and no admin console settings document means either a non-package import, if any
   * such importer applies, or a skip. Otherwise a package import runs, and any exception there
   * goes to onFailure rather than out of this method.
   */
  void performImport(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
    Long packageFileDocId = deployment.getPatchFileDoc();
    Long adminConsoleSettingsDocId = deployment.getSecondaryPatchFileDoc();

    // Check if there is no package or admin console settings document defined within the deployment
    if (packageFileDocId == null && adminConsoleSettingsDocId == null) {
      // If any of the non-package capabilities are included in the deployment payload perform the import
      if (nonPackageIcfImporter.shouldExecute(deployment)) {
        logImportStartMessage(deployment, deployment.getName());
        performNonPackageImport(deployment, latestDeploymentEvent);

        // The finish message for a non-package import uses the deployment name and carries no
        // import summary.
        String importFinishInfoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_RESOURCES, IMPORT_FINISH_KEY,
            deploymentDocumentManager.getDeploymentLogLocale(), deployment.getName(), "");
        deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, importFinishInfoMessage));
      } else {
        skipImport(deployment, latestDeploymentEvent);
      }
    } else {
      try {
        // Read once so the document swap below and getImportDetails agree on the same toggle
        // value.
        boolean isApiAdminSettingsFTOn = featureToggleClient.isFeatureEnabled("ae.streamlined-devops.api-admin-settings");

        boolean isPackageInDeployment = packageFileDocId != null;
        boolean isAdminConsoleSettingsInDeployment = adminConsoleSettingsDocId != null;

        if (isApiAdminSettingsFTOn) {
          // With the toggle on, an admin-settings-only deployment imports that document as the
          // package. For example, package id null and admin id 42 become package id 42 and no
          // admin document. With the toggle off, the same deployment resolves a null package and
          // fails validation below.
          if (!isPackageInDeployment && isAdminConsoleSettingsInDeployment) {
            packageFileDocId = adminConsoleSettingsDocId;
            adminConsoleSettingsDocId = null;

            isPackageInDeployment = true;
            isAdminConsoleSettingsInDeployment = false;
          }
        }

        // Each document is fetched only when its flag is set, so a missing one stays null.
        Document packageDocument = resolveDocumentIfInDeployment(isPackageInDeployment, packageFileDocId);
        Document adminConsoleSettingsDocument = resolveDocumentIfInDeployment(isAdminConsoleSettingsInDeployment, adminConsoleSettingsDocId);

        // A null package document throws InvalidPackageException, which the catch below passes to
        // onFailure.
        validatePackageDocumentNotNull(packageDocument);

        logImportStartMessage(deployment, packageDocument.getExternalFilename());

        ImportDetailsWithErrorsAndIdMap importDetails = getImportDetails(isApiAdminSettingsFTOn, deployment, packageDocument,
            adminConsoleSettingsDocument);

        // Portal dependencies come from the import's diagnostics, so this must run after the
        // import.
        setDeploymentPortals(deployment, importDetails);

        // The event is marked successful before the summary is logged, even when the import was
        // rolled back; the summary text reports the rollback.
        updateSuccessfulDeploymentEvent(deployment, latestDeploymentEvent, importDetails);

        String infoMessage = generateImportSummaryMessage(packageDocument, importDetails);
        deploymentDocumentManager.logDiagnostic(deployment, createInfoDiagnotic(infoMessage));
      } catch (Exception ex) {
        // Before failure handling, security is applied to the admin settings document through the
        // no-throw variant, so an error there cannot stop onFailure from running.
        Long deploymentAdminSettingsFileId = deployment.getAdminSettingsDocId();
        if (deploymentAdminSettingsFileId != null) {
          deploymentDocumentManager.setSecurityForAdminConsoleDocsNoThrow(Collections.singletonList(deploymentAdminSettingsFileId));
        }

        onFailure(deployment, latestDeploymentEvent, FAILED_ACTION_TEXT, ex);
      }
    }
  }

  /**
   * Runs only the non-package importers, with no package document. Exceptions are not caught here
   * and reach doExecute.
   */
  private void performNonPackageImport(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
    // Log import start message
    String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_RESOURCES, IMPORT_ICF_START_KEY,
        deploymentDocumentManager.getDeploymentLogLocale());
    deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));

    // Specify that diagnostic log messages should be sent to the deployment document
    NonPackageDiagnosticConsumer diagnosticConsumer = (uuid, id, includeDestinationId, message) -> {
      deploymentDocumentManager.logDiagnostic(deployment, message);
    };

    // Run all enabled icf importers
    nonPackageIcfImporter.execute(deployment, diagnosticConsumer);

    // Update event status as successful
    updateSuccessfulDeploymentEvent(deployment, latestDeploymentEvent, null);

    // Log import finish message
    infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_RESOURCES, IMPORT_ICF_FINISH_KEY,
        deploymentDocumentManager.getDeploymentLogLocale());
    deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));
  }

  private void logImportStartMessage(Deployment deployment, String packageName) {
    String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_RESOURCES, IMPORT_START_KEY,
        deploymentDocumentManager.getDeploymentLogLocale(), packageName);
    deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));
  }

  /**
   * Returns null without a lookup when the document is not part of the deployment.
   */
  private Document resolveDocumentIfInDeployment(boolean isInDeployment, Long docId) throws Exception {
    return (isInDeployment) ?
        deploymentDocumentManager.resolveDocument(docId) :
        null;
  }

  /**
   * Used both in performImport and at the start of importPackage, so either caller fails early on
   * a missing package.
   */
  private void validatePackageDocumentNotNull(Document packageDocument) throws InvalidPackageException {
    if(packageDocument == null) {
      throw new InvalidPackageException();
    }
  }

  /**
   * With the toggle off, the admin console settings document is dropped even if it was resolved.
   */
  private ImportDetailsWithErrorsAndIdMap getImportDetails(boolean isApiAdminSettingsFTOn, Deployment deployment, Document packageDocument,
                                                              Document adminConsoleSettingsDocument) throws AppianException {
    if (isApiAdminSettingsFTOn) {
      return importPackage(deployment, packageDocument, adminConsoleSettingsDocument);
    }
    return importPackage(deployment, packageDocument, null);
  }

  /**
   * Runs only when the portal-management toggle is on and a calculator is present. The computed
   * portal set replaces the deployment's portals and is persisted at once.
   */
  private void setDeploymentPortals(Deployment deployment, ImportDetailsWithErrorsAndIdMap importDetails) {
    if (featureToggleClient.isFeatureEnabled("ae.public-portals.portal-management") && portalDependencyCalculator != null) {
      ImportDiagnostics importDiagnostics = importDetails.getImportDriver().getDiagnostics();
      Set<DeploymentPortal> deploymentPortals = portalDependencyCalculator.getPortalDependencyResults(deployment, importDiagnostics);
      deployment.setDeploymentPortals(deploymentPortals);
      deploymentManager.getDeploymentService().update(deployment);
    }
  }

  /**
   * Sets the event SUCCESSFUL with the given details and moves the deployment status to AVAILABLE
   * in one service call.
   */
  private void updateSuccessfulDeploymentEvent(Deployment deployment, DeploymentEvent latestDeploymentEvent, ImportDetails importDetails) {
    latestDeploymentEvent.setStatus(DeploymentEvent.EventStatus.SUCCESSFUL);
    latestDeploymentEvent.setImportDetails(importDetails);
    deploymentManager.getDeploymentService().updateDeploymentStatusAndEvent(deployment, latestDeploymentEvent, DeploymentEvent.EventStatus.AVAILABLE);
  }

  public Diagnostic createInfoDiagnotic(String infoMessage) {
    return new Diagnostic(Diagnostic.Level.INFO, infoMessage);
  }

  /**
   * Marks the event SKIPPED and the deployment AVAILABLE after logging that the package is empty,
   * so doExecute still proceeds to the next action.
   */
  private void skipImport(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
    String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_RESOURCES, PACKAGE_EMPTY_KEY,
        deploymentManager.getDeploymentDocumentManager().getDeploymentLogLocale());
    deploymentManager.getDeploymentDocumentManager().logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));
    latestDeploymentEvent.setStatus(DeploymentEvent.EventStatus.SKIPPED);
    deploymentManager.getDeploymentService()
        .updateDeploymentStatusAndEvent(deployment, latestDeploymentEvent, DeploymentEvent.EventStatus.AVAILABLE);
  }

  /**
   * Validates the package, then builds and validates an import operation from the package,
   * environment config, optional admin settings and database scripts. It writes the import log to
   * the deployment log, picks a rollback policy, runs the import, saves backup ids and records
   * metrics. The finally block reactivates the collected documents whether or not the import
   * throws.
   */
  ImportDetailsWithErrorsAndIdMap importPackage(final Deployment deployment, final Document packageFileDoc, final Document adminConsoleSettingsDoc) throws AppianException {

    validatePackageDocumentNotNull(packageFileDoc);

    // Mutable list seeded with the package and log document ids; saveBackupFiles and
    // reactivateDocuments append to it.
    List<Long> documentIds = new ArrayList<Long>() {{
      add(packageFileDoc.getId());
      add(deployment.getDeploymentLogDocId());
    }};

    try {
      ImportFacade importFacade = importReaction.getImportFacade();
      ImportOperation importOperation = importFacade.createAndValidateImportOperation(packageFileDoc.getId(),
          deployment.getEnvConfigDoc(),
          adminConsoleSettingsDoc == null ? null : adminConsoleSettingsDoc.getId(),
          deployment.getDeploymentDbScripts());

      importOperation.setImportLogDoc(deployment.getDeploymentLogDocId());
      ImportRollbackPolicy rollbackPolicy = resolveImportRollbackPolicy(deployment, importOperation);
      // Run the deployment
      ImportDetailsWithErrorsAndIdMap importResult = importReaction.runImport(importOperation, deployment, rollbackPolicy, false);
      saveBackupFiles(deployment, importResult,  documentIds);
      recordImportMetricsForDirectDeployments(importResult);
      return importResult;
    } finally {
      reactivateDocuments(deployment, documentIds);
    }
  }

  // Records the backup documents produced by the import on the deployment and adds them to the documents to reactivate
  final void saveBackupFiles(Deployment deployment, ImportDetailsWithErrorsAndIdMap importResult,  List<Long> documentIds) {

    // Persists the deployment at most once, and only if at least one backup id was set. For
    // example, with a backup package id of 7 and the other two null, backupZipDocId becomes 7, 7
    // is added to documentIds and one update runs.
    boolean updateDeployment = false;
    if(deployment.isBackupSaved()) {

      Long docId = importResult.getBackupPackageId();
      if (docId != null) {
        deployment.setBackupZipDocId(docId);
        documentIds.add(docId);
        updateDeployment = true;
      }

      docId = importResult.getSecondaryBackupPackageId();
      if (docId != null) {
        deployment.setSecondaryBackupZipDocId(docId);
        documentIds.add(docId);
        updateDeployment = true;
      }

      docId = importResult.getBackupParametersId();
      if (docId != null) {
        deployment.setBackupIcfDocId(docId);
        documentIds.add(docId);
        updateDeployment = true;
      }
    }

    if(updateDeployment) {
      // Persist the backup document ids on the deployment
      deploymentManager.getDeploymentService().update(deployment);
    }
  }

  /**
   * Always records warning, failure and attempted counts. A rolled-back import records the
   * rolled-back count instead of the deployed count, and the completion counter goes up either
   * way.
   */
  private void recordImportMetricsForDirectDeployments(ImportDetailsWithErrorsAndIdMap importResult) {
    ProductMetricsAggregatedDataCollector.recordData("deploymentMgr.appContext.warningsDeploying", importResult.getNumWarnings());
    ProductMetricsAggregatedDataCollector.recordData("deploymentMgr.appContext.errorsDeploying", importResult.getNumFailed());
    ProductMetricsAggregatedDataCollector.recordData("deploymentMgr.appContext.objectsAttempted", importResult.getNumExpected());

    if (importResult.isRolledBack()) {
      ImportDetails rollbackResults = importResult.getRollbackImportDetails();
      // The rollback details may be null, in which case nothing is counted as rolled back
      int numRolledBack = (rollbackResults == null) ? 0 : rollbackResults.getNumImported();

      ProductMetricsAggregatedDataCollector.recordData("deploymentMgr.appContext.deploymentRolledBack", numRolledBack);
    } else {
      ProductMetricsAggregatedDataCollector.recordData("deploymentMgr.appContext.objectsDeployed", importResult.getNumImported());
    }

    // manually increment the count of times deployment has been completed.  Note: this is a count of a deployment "completing" and not "succeeding"
    ProductMetricsAggregatedDataCollector.recordData("deploymentMgr.appContext.deploymentCompleted");
  }

  // Reactivates the collected documents, including the environment config document if present
  final void reactivateDocuments(Deployment deployment, List<Long> documentIds) {

    // Appends to the caller's list, so the environment config document is reactivated together
    // with the package, log and backup documents.
    if(deployment.getEnvConfigDoc() != null) {
      documentIds.add(deployment.getEnvConfigDoc());
    }

    deploymentDocumentManager.reactivateDocuments(documentIds.toArray(new Long[0]));
  }

  /**
   * Decides which import rollback policy should be used for the import operation
   *
   * @param deployment        The deployment to run
   * @param importOperation   The import operation used for the import
   * @return The import roll back policy used for the import
   */
  protected ImportRollbackPolicy resolveImportRollbackPolicy(Deployment deployment, ImportOperation importOperation) {
    // Rollback on error is used only when the operation allows rollback and the deployment has no
    // database scripts and no plugin jars. For example, with rollback allowed and one database
    // script, a warning naming the package is logged and the disabled policy is returned.
    if (importOperation.isDeploymentRollbackEnabled()) {
      if (deployment.getDeploymentDbScripts().isEmpty() && deployment.getPluginJarsDocId() == null) {
        return new ImportRollbackPolicy(ImportRollbackType.ROLLBACK_ON_ERROR, false, true);
      } else {
        String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_RESOURCES, NO_IMPORT_ROLLBACK_WITH_DDLS,
            deploymentDocumentManager.getDeploymentLogLocale(), importOperation.getPackageDoc().getExternalFilename());
        deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.WARN, infoMessage));
        /*
         * Import rollback is disabled if deployment scripts or plugin jars are being deployed.
         */
      }
    }

    return ImportRollbackPolicy.DISABLED_ROLLBACK_POLICY;
  }

  /**
   * Generates a summary message for the result of the import
   *
   * @param packageDocument the package file document to import
   * @param importDetails   The details about the import result
   * @return Summary message
   */
  private String generateImportSummaryMessage(Document packageDocument, ImportDetailsWithErrorsAndIdMap importDetails) {

    // If the import was rolled back, the message depends on the rollback state, and missing
    // rollback details count as Errors. Only a fully successful rollback includes the import
    // summary; the warning and error messages give just the file name.
    final Locale locale = deploymentDocumentManager.getDeploymentLogLocale();
    if (importDetails.isRolledBack()) {
      ImportDetails rollbackResults = importDetails.getRollbackImportDetails();
      ImportDetails.State rollbackStatus = (rollbackResults == null) ? ImportDetails.State.Errors : rollbackResults.getState();
      if (rollbackStatus == ImportDetails.State.Success) {
        return ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_RESOURCES, IMPORT_ROLLBACK_SUCCESS_KEY,
            locale, packageDocument.getExternalFilename(), importDetails.generateImportSummary(locale));
      } else if (rollbackStatus == ImportDetails.State.Warnings) {
        return ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_RESOURCES, IMPORT_ROLLBACK_WARNING_KEY,
            locale, packageDocument.getExternalFilename());
      } else {
        return ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_RESOURCES, IMPORT_ROLLBACK_ERROR_KEY,
            locale, packageDocument.getExternalFilename());
      }
    } else {
      return ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_RESOURCES, IMPORT_FINISH_KEY,
          locale,
          packageDocument.getExternalFilename(),
          importDetails.generateImportSummary(locale));
    }
  }
}
