/*
 * Runs the database step of a deployment on the target. The SQL scripts attached to a deployment
 * are grouped by data source, ordered by order id and run inside one transaction per data source.
 * Start, finish and error lines go to the deployment log in the log locale. doExecute runs the
 * update as the deployment user, marks the event SUCCESSFUL or SKIPPED, and starts the next
 * (imported) action unless the event ended FAILED. Failures, including scripts present while the
 * target disables script execution, go through onFailure, which logs, records a failed event,
 * notifies and queues a status message.
 */
package com.torneno.designdeployments.actions.database;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.designdeployments.actions.imported.DeploymentImportedEventAction;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.exception.DeploymentDatabaseScriptException;
import com.torneno.designdeployments.exception.DeploymentDbScriptsDisabledException;
import com.torneno.designdeployments.manager.DeploymentEventAction;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.designdeployments.notification.DeploymentNotifier;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.rdbms.hb.ExecuteAutoProcessedSqlWork;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.external.config.DataStoreConfig;
import com.torneno.type.external.config.PersistedDataStoreConfigImpl;
import com.torneno.type.external.teneoimpl.TeneoDataStore;
import com.torneno.type.external.teneoimpl.TeneoDataStoreFactory;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.naming.NameNotFoundException;

public abstract class DeploymentDatabaseEventAction extends DeploymentEventAction {
  /**
   * Visible to the whole package, unlike the other message keys, so classes beside this one can
   * use the same failure text.
   */
  static final String DDL_FAILED_KEY = "deployAcrossEnvironments.log.ddl.failed";
  private static final String FAILED_ACTION_TEXT = "update the database";

  /**
   * Bundle from which the deployment log messages in this class are resolved.
   */
  private static final String DESIGN_DEPLOYMENTS_MESSAGE_FILE = "text.java.com.torneno.core.design-deployments.resources";
  /**
   * A product metrics counter key, not a message key; recorded when a script run fails with a
   * naming lookup as its direct cause.
   */
  private static final String DATASOURCE_NOT_FOUND_PRODUCTMETRICS_KEY = "deploymentMgr.dataSourceNotFoundOnTarget";
  private static final String DDL_START_MESSAGE_KEY = "deployAcrossEnvironments.log.databaseScriptTitle";
  private static final String DDL_EMPTY_KEY = "deployAcrossEnvironments.log.ddl.empty";
  private static final String DDL_TOTAL_ERROR_KEY = "deployAcrossEnvironments.log.ddl.totalErrors";
  private static final String DDL_ERROR_KEY = "deployAcrossEnvironments.log.ddl.error";
  private static final String DDL_START_KEY = "deployAcrossEnvironments.log.ddl.start";
  private static final String DDL_FINISH_KEY = "deployAcrossEnvironments.log.ddl.finish";
  private final TeneoDataStoreFactory dataStoreFactory;
  private final DeploymentNotifier deploymentNotifier;
  private final transient DataSourceHelperService dataSourceHelper;

  DeploymentDatabaseEventAction(DeploymentManager deploymentManager, TeneoDataStoreFactory teneoDataStoreFactory, DeploymentImportedEventAction nextAction, DeploymentNotifier deploymentNotifier, DataSourceHelperService dataSourceHelper,
      int version) {
    // Registers this action as the DATABASE_UPDATED step, chained to the given imported action as
    // its successor.
    super(deploymentManager, DeploymentEvent.EventName.DATABASE_UPDATED, version, nextAction);
    this.dataStoreFactory = teneoDataStoreFactory;

    this.deploymentNotifier = deploymentNotifier;
    this.dataSourceHelper = dataSourceHelper;
  }

  @Override
  protected DeploymentEvent doExecute(Deployment deployment, DeploymentEvent latestDeploymentEvent) {
    // Scripts run under the deployment user's security context, not the caller's; the lambda
    // returns the same event object whose status performDatabaseUpdate sets in place.
    String userName = deploymentManager.getDeploymentUsername();
    DeploymentEvent dbUpdatedEvent = SpringSecurityContextHelper.runAs(userName, () -> {
      performDatabaseUpdate(deployment, latestDeploymentEvent);
      return latestDeploymentEvent;
    });

    // performDatabaseUpdate catches every Exception itself, so failure shows only through the
    // event status, and this check is what stops the chain after a failed update.
    if (dbUpdatedEvent.getStatus() != DeploymentEvent.EventStatus.FAILED) {
      activateNextAction(deployment, dbUpdatedEvent);
    }
    return dbUpdatedEvent;
  }

  @Override
  protected String getSectionHeaderKey() {
    return DDL_START_MESSAGE_KEY;
  }

  @Override
  public DeploymentEvent prepare(Deployment deployment, DeploymentEvent.EventStatus previousEventStatus) {
    // Stays null if initializeDeploymentEvent throws, in which case onFailure receives null and
    // null is returned.
    DeploymentEvent deploymentEvent = null;
    try {
      deploymentEvent = initializeDeploymentEvent(deployment);
      execute(deployment);
    } catch (Exception e) {
      onFailure(deployment, deploymentEvent, FAILED_ACTION_TEXT, e);
    }
    return deploymentEvent;
  }

  @Override
  public DeploymentEvent onFailure(Deployment deployment, DeploymentEvent latestDeploymentEvent, String actionText, Exception ex) {
    // The exception's localized message fills the single argument of the failure text, so the log
    // shows the underlying cause.
    String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_MESSAGE_FILE,
        DDL_FAILED_KEY,
        deploymentDocumentManager.getDeploymentLogLocale(),
        new Object[] {ex.getLocalizedMessage()});
    deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.ERROR, ex, errorMessage));
    // Notification and status message carry the event returned here, not necessarily the one
    // passed in, and are sent only after the error is logged.
    DeploymentEvent failedDeploymentEvent = updateOrCreateFailedDeploymentEvent(deployment, latestDeploymentEvent, actionText, ex);
    deploymentNotifier.notifyThatDeploymentFinishedOnTarget(deployment, failedDeploymentEvent);
    queueStatusMessage(deployment, failedDeploymentEvent, DeploymentHandlerType.STATUS_HANDLER_ID);
    return failedDeploymentEvent;
  }

  private void performDatabaseUpdate(Deployment deployment, DeploymentEvent databaseEvent) {
    try {
      // Scripts that are present but disabled on the target count as a failure and take the same
      // catch path as script errors; a deployment with no scripts passes even when execution is
      // disabled.
      if (!deployment.getDeploymentDbScripts().isEmpty() && !deploymentManager.shouldExecuteDatabaseScripts()) {
        throw new DeploymentDbScriptsDisabledException("Executing database scripts is disabled on the target environment");
      } else {
        boolean executedDatabaseScripts = executeDatabaseScriptsIfProvided(deployment);
        // A false result means there were no scripts, so the event is SKIPPED; a script failure
        // throws before this line and no status is saved here.
        databaseEvent.setStatus(executedDatabaseScripts ? DeploymentEvent.EventStatus.SUCCESSFUL : DeploymentEvent.EventStatus.SKIPPED);
        deploymentManager.getDeploymentService().updateDeploymentEvent(databaseEvent);
      }
    } catch (Exception e) {
      // The failure is absorbed here and turned into a failed event, so doExecute learns of it
      // only through the event status.
      onFailure(deployment, databaseEvent, FAILED_ACTION_TEXT, e);
    }
  }

  public boolean executeDatabaseScriptsIfProvided(Deployment deployment) throws DeploymentDatabaseScriptException {
    if (deployment.getDeploymentDbScripts().isEmpty()) {
      String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_MESSAGE_FILE,
          DDL_EMPTY_KEY,
          deploymentDocumentManager.getDeploymentLogLocale(),
          new Object[0]);
      deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));
      return false;
    } else {
      // A holder object is needed because the transaction lambda cannot assign a local variable;
      // it carries the script in progress out to the catch block.
      DatabaseScriptTracker scriptTracker = new DatabaseScriptTracker();
      try {
        // Each distinct data source gets its own data store and its own transaction, so scripts of
        // different sources never share a transaction.
        List<String> dataSourceKeys = deploymentManager.getDistinctDataSources(deployment);

        for (String dataSourceKey : dataSourceKeys) {
          // Config built from the data source key alone, with null as the first argument.
          DataStoreConfig dataStoreConfig = new PersistedDataStoreConfigImpl(null, dataSourceKey);
          TeneoDataStore teneoDataStore = dataStoreFactory.getTeneoDataStore(dataStoreConfig);
          // Keeps only this source's scripts in ascending order id; for example, order ids 3, 1, 2
          // run as 1, 2, 3.
          List<DeploymentDbScript> dbScriptsByDataSource = deployment.getDeploymentDbScripts().stream()
              .filter(dbScript -> dataSourceKey.equals(dbScript.getDataSourceUuid()))
              .sorted(Comparator.comparing(DeploymentDbScript::getOrderId))
              .collect(Collectors.toList());
          // The first failing script throws out of the lambda and the loop, so later data sources
          // are not processed.
          teneoDataStore.runInTransaction(() -> {
            for (DeploymentDbScript dbScript : dbScriptsByDataSource) {
              executeDatabaseScript(deploymentDocumentManager, deployment, teneoDataStore, dbScript, scriptTracker);
            }
            return null;
          });
        }
        // Reached only when the scripts of every data source completed.
        return true;
      } catch (Exception ex) {
        // Only the direct cause is checked; a NameNotFoundException nested deeper is not counted.
        if (ex.getCause() instanceof NameNotFoundException) {
          ProductMetricsAggregatedDataCollector.recordData(DATASOURCE_NOT_FOUND_PRODUCTMETRICS_KEY);
        }
        // A non-null tracker means a script started and did not finish, so the message names its
        // file. Otherwise the failure happened outside any single script, such as the data source
        // lookup or document resolution, and the message gives the total; 4 scripts give the count
        // 4.
        String errorMessage = (scriptTracker.scriptDocument == null)
            ? ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_MESSAGE_FILE,
                DDL_TOTAL_ERROR_KEY,
                deploymentDocumentManager.getDeploymentLogLocale(),
                new Object[]{String.valueOf(deployment.getDeploymentDbScripts().size())})
            : ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_MESSAGE_FILE,
                DDL_ERROR_KEY,
                deploymentDocumentManager.getDeploymentLogLocale(),
                new Object[]{scriptTracker.scriptDocument.getExternalFilename()});
        deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.ERROR, ex, errorMessage));
        // Logged here and rethrown wrapped; the catch in performDatabaseUpdate then logs a second,
        // generic failure line through onFailure.
        throw new DeploymentDatabaseScriptException(errorMessage, ex);
      }
    }
  }

  private void executeDatabaseScript(DeploymentDocumentManager deploymentDocumentManager, Deployment deployment, TeneoDataStore teneoDataStore, DeploymentDbScript dbScript, DatabaseScriptTracker scriptTracker)
      throws Exception {
    // Traced only after resolution succeeds: if resolving throws, the tracker still holds null
    // from the previous clear, so the error reports the total instead of a file name.
    Document ddlDocument = deploymentDocumentManager.resolveDocument(dbScript.getDocumentId());
    scriptTracker.trace(ddlDocument);
    Locale deploymentLocale = deploymentDocumentManager.getDeploymentLogLocale();
    String ddlFileName = ddlDocument.getExternalFilename();
    String infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_MESSAGE_FILE,
        DDL_START_KEY, deploymentLocale, new Object[] {ddlFileName});
    deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));

    // The whole document is read into one string and handed as a single SQL text to the work
    // object run by the session.
    String ddlString = deploymentDocumentManager.readDocumentToString(ddlDocument, false);
    ExecuteAutoProcessedSqlWork sqlWork = new ExecuteAutoProcessedSqlWork(teneoDataStore, dataSourceHelper, ddlString);
    teneoDataStore.getSession().doWork(sqlWork);
    infoMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(DESIGN_DEPLOYMENTS_MESSAGE_FILE,
        DDL_FINISH_KEY, deploymentLocale, new Object[] {ddlFileName});
    deploymentDocumentManager.logDiagnostic(deployment, new Diagnostic(Diagnostic.Level.INFO, infoMessage));
    // Cleared only after success, so a throw above leaves this script in the tracker for the error
    // message.
    scriptTracker.clear();
  }

  // Remembers the script being executed so a failure can name it
  private static class DatabaseScriptTracker {
    /**
     * Null whenever no script sits between trace and clear.
     */
    Document scriptDocument = null;

    void trace(Document document) {
      this.scriptDocument = document;
    }

    void clear() {
      this.scriptDocument = null;
    }
  }
}
