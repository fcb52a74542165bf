/*
 * Stores deployment async-task results as JSON documents, writes per-deployment log documents, and
 * uploads plugin documents into a dedicated folder, building on the inherited IxDocumentManager
 * helpers. Async tasks arrive through processDeploymentTask. It rejects any type outside the four
 * supported ones, then dispatches inside the inherited runDocumentTaskAsAdmin wrapper to one of
 * four actions: caching a task as a JSON document named and keyed by the task id, deleting that
 * document, deleting a list of document ids, or reading a cached task back into a consumer. A
 * deployment log is created once by initializeDeploymentLog, which returns its document id.
 * logDeploymentMessage and logDiagnostic then append localized, CRLF-terminated lines to that id,
 * reporting their own failures to the IX logger instead of throwing.
 */
package com.torneno.designdeployments.doc;

import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType.DELETE_DOCUMENTS;
import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType.DELETE_TASK;
import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType.DOCUMENT_CACHE;
import static com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType.QUERY_DOCUMENT_CACHE;
import static java.util.stream.Collectors.toCollection;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.common.io.PrintStreamWithNewlineConfig;
import com.torneno.connectedenvironments.persistence.ConnectedEnvironment;
import com.torneno.connectedenvironments.service.AuthenticationInfoProvider;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.core.AsyncTaskManager;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType;
import com.torneno.designdeployments.core.observer.AsyncTaskObserver.TaskResultConsumer;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.ix.diagnostics.Diagnostic;
import com.torneno.object.action.IxDocumentManager;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.type.cdt.ConnectedEnvironmentDto;
import com.google.common.base.Supplier;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Registered as an async task observer by DesignDeploymentsDocSpringConfig. The supertype receives
 * the deployment folder supplier and this class's logger.
 */
public class DeploymentDocumentManager extends IxDocumentManager implements AsyncTaskManager {

  private static final Logger LOG = LoggerFactory.getLogger(DeploymentDocumentManager.class);
  private static final String LOG_SUFFIX = ".deployment-log";
  private static final String DEPLOYMENT_LOG_HEADER_KEY = "deployAcrossEnvironments.log.header";
  private static final String EXPORT_LOG_TITLE_KEY = "deployAcrossEnvironments.log.exportLog";
  private static final String EXPORT_LOG_ERROR_KEY = "deployAcrossEnvironments.log.exportLog.error";
  /**
   * The same set instance is returned by getSupportedTaskTypes and checked first in
   * processDeploymentTask, so the two always agree on which task types this manager handles.
   */
  private final Set<TaskType> supportedTaskTypes = Stream.of(DOCUMENT_CACHE, DELETE_TASK, DELETE_DOCUMENTS, QUERY_DOCUMENT_CACHE)
      .collect(toCollection(HashSet::new));

  /**
   * Package-private and not final. Its get is called on every createPluginDocument, so the plugin
   * folder is looked up, or created if missing, per upload.
   */
  DeploymentPluginFolderSupplier deploymentPluginFolderSupplier;
  private final AuthenticationInfoProvider authenticationInfoProvider;
  private final Gson gson;

  public DeploymentDocumentManager(
      LegacyServiceProvider legacyServiceProvider,
      GlobalizationService globalizationService,
      Supplier<KeyStoreConfig> keyStoreConfigSupplier,
      DeploymentFolderSupplier deploymentFolderSupplier,
      DeploymentPluginFolderSupplier deploymentPluginFolderSupplier,
      AuthenticationInfoProvider authenticationInfoProvider,
      SecurityEscalator securityEscalator) {
    super(legacyServiceProvider, globalizationService, keyStoreConfigSupplier, deploymentFolderSupplier, LOG, securityEscalator);
    this.deploymentPluginFolderSupplier = deploymentPluginFolderSupplier;
    this.authenticationInfoProvider = authenticationInfoProvider;
    gson = new Gson();
  }

  public String getLocalEnvironmentName() {
    return authenticationInfoProvider.getLocalName();
  }

  /**
   * Formats the local environment the same way as the static overloads, using the name and URL
   * from the authentication info provider.
   */
  public String getCurrentConnectedEnvironmentDisplayName() {
    String localEnvironmentName = authenticationInfoProvider.getLocalName();
    String localUrl = authenticationInfoProvider.getLocalUrl();
    return displayConnectedEnvironment(localEnvironmentName, localUrl);
  }

  public static String getConnectedEnvironmentDisplayName(ConnectedEnvironment connectedEnvironment) {
    return displayConnectedEnvironment(connectedEnvironment.getName(), connectedEnvironment.getUrl());
  }

  public static String getConnectedEnvironmentDisplayName(ConnectedEnvironmentDto connectedEnvironment) {
    return displayConnectedEnvironment(connectedEnvironment.getName(), connectedEnvironment.getUrl());
  }

  @Override
  public DeploymentAsyncTask removeCompletedTask(String documentUuid) throws Exception {
    return getCompletedTaskWithDocumentDeletion(documentUuid, true);
  }

  @Override
  public DeploymentAsyncTask getCompletedTask(String documentUuid) throws Exception {
    return getCompletedTaskWithDocumentDeletion(documentUuid, false);
  }

  /**
   * The task id doubles as the document UUID. The document is read into a string before any
   * deletion, so removeCompletedTask still returns the content it deletes. A missing document
   * surfaces as InvalidContentException and becomes null, so both public callers return null
   * rather than throwing for an unknown id.
   */
  private DeploymentAsyncTask getCompletedTaskWithDocumentDeletion(String documentUuid, boolean deleteIfExist) throws Exception {
    String jsonContent = runDocumentTaskAsAdminWithException(() -> {
      ContentService contentService = getLegacyServiceProvider().getContentService();
      try {
        Document jsonDocument = getDocumentByUuid(documentUuid, contentService);
        String jsonText = readDocumentToString(jsonDocument, false);
        if (deleteIfExist) {
          contentService.delete(jsonDocument.getId(), Boolean.FALSE);
        }
        return jsonText;
      } catch (InvalidContentException e) {
        // Document Not Found
        return null;
      }
    });
    // Gson is only invoked on real content; a missing document yields null instead of parsing
    // null.
    if (jsonContent != null){
      return gson.fromJson(jsonContent, DeploymentAsyncTask.class);
    }
    return null;
  }

  @Override
  public boolean processDeploymentTask(DeploymentAsyncTask taskResult, TaskResultConsumer taskResultConsumer) {
    TaskType taskType = taskResult.getTaskType();
    // Unsupported types return false before any document work, which tells the caller another
    // manager must handle the task.
    if(!supportedTaskTypes.contains(taskType)) {
      LOG.warn("DeploymentDocumentManager does not support the DeploymentAsyncTask with the type {}: {}", taskType, taskResult);
      return false;
    }
    return runDocumentTaskAsAdmin(() -> {
      boolean isProcessed = false;
      switch (taskType) {
        case DOCUMENT_CACHE:
          isProcessed = createDocumentFromTask(taskResult);
          break;
        case DELETE_TASK:
          isProcessed = deleteDocumentByUuid(taskResult.getTaskId());
          break;
        case DELETE_DOCUMENTS:
          isProcessed = safeDocumentCleanup(taskResult.getArguments());
          break;
        // Counts as processed only when a consumer is supplied. The consumer receives the cached
        // task, or null when no document exists, and the document is kept because the non-deleting
        // getCompletedTask is used.
        case QUERY_DOCUMENT_CACHE:
          if (taskResultConsumer != null) {
            taskResultConsumer.accept(getCompletedTask(taskResult.getTaskId()));
            isProcessed = true;
          }
          break;
        // Reached only if a type is added to supportedTaskTypes without a matching case here.
        default:
          LOG.warn("DeploymentDocumentManager does not support the DeploymentAsyncTask with the type {}: {}", taskType, taskResult);
      }
      return isProcessed;
    });
  }

  /**
   * Null values are dropped before conversion, so [5, null, 7] deletes ids 5 and 7 in a single
   * call. An empty list passes an empty array. Only the three listed content exceptions are logged
   * and turned into false; any other exception propagates to the caller.
   */
  boolean safeDocumentCleanup(List<Value> documentValues) {
    Long[] arrayIds = documentValues.stream()
        .filter(value -> !value.isNull())
        .map(Value::longValue)
        .toArray(Long[]::new);
    try {
      getLegacyServiceProvider().getContentService().delete(arrayIds, Boolean.FALSE);
      return true;
    } catch (InvalidContentException | HasChildrenException | PrivilegeException e) {
      getIxLogger().warn("Unable to cleanup the Documents with ids = {}: {}", arrayIds, e.getMessage(), e);
    }
    return false;
  }

  /**
   * Creates a JSON document in the async inspection folder the first time a task id is seen. Later
   * results for the same id overwrite that document, so each task id keeps one document holding
   * its latest state. Any exception is logged and reported as false.
   */
  private boolean createDocumentFromTask(DeploymentAsyncTask taskResult) {
    String documentUuid = taskResult.getTaskId();
    String jsonText = gson.toJson(taskResult, DeploymentAsyncTask.class);
    boolean isProcessed = false;
    try {
      Long documentId = getLegacyServiceProvider().getContentService().getIdByUuid(documentUuid);
      if (documentId == null) {
        byte[] jsonBytes = jsonText.getBytes(StandardCharsets.UTF_8);
        // The task id is used both as the document name and as its UUID, which is what lets
        // getIdByUuid above and getCompletedTask find it later.
        createDocument(documentUuid, "json", jsonBytes, getAsyncInspectionFolderId(), documentUuid);
      } else {
        updateDeploymentDocument(documentId, jsonText);
      }
      isProcessed = true;
    } catch (Exception e) {
      LOG.error("Cannot create {}.{} to store the result of the DeploymentAsyncTask with the id `{}`", documentUuid, "json", taskResult.getTaskId(), e);
    }
    return isProcessed;
  }

  @Override
  public Set<TaskType> getSupportedTaskTypes() {
    return supportedTaskTypes;
  }

  /**
   * Copies the caller's stream into a new document in the plugin folder. The stream is not closed
   * here, so closing it stays with the caller.
   */
  public Document createPluginDocument(String documentName, String extension, InputStream documentStream) throws Exception {
    return  SpringSecurityContextHelper.runAsAdminWithException(() -> createDocument(
          documentName,
          extension,
          contentUploadOutputStream -> IOUtils.copy(documentStream, contentUploadOutputStream),
          deploymentPluginFolderSupplier.get(),
          null
    ));
  }

  /**
   * Initializes a deployment log with the localized header and, if the deployment has one, its export log.
   * @param deployment the deployment to log.
   * @return the document id for the newly initialized deployment log.
   */
  public Long initializeDeploymentLog(Deployment deployment) throws Exception {
    // For a deployment named Release1 the log document is named Release1.deployment-log, with
    // extension log.
    String deploymentLogName = deployment.getName() + LOG_SUFFIX;
    // The header is localized with the deployment log locale and ends with CRLF, so the export log
    // section starts on its own line.
    String headerMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.design-deployments.resources", DEPLOYMENT_LOG_HEADER_KEY, getDeploymentLogLocale()) + "\r\n";
    String initialLog = appendExportLogToHeader(deployment, headerMessage);
    byte[] initialLogBytes = initialLog.getBytes(StandardCharsets.UTF_8);
    return createDocument(deploymentLogName, "log", initialLogBytes, null).getId();
  }

  /**
   * Returns header + export section + CRLF when the deployment references an export log, otherwise
   * the header unchanged.
   */
  private String appendExportLogToHeader(Deployment deployment, String headerString) {
    Long exportLogDocId = deployment.getExportLogDocId();
    if (exportLogDocId != null) {
      String exportLogSection = buildExportLogSection(exportLogDocId, deployment);
      return headerString.concat(exportLogSection).concat("\r\n");
    }
    return headerString;
  }

  /**
   * A read failure of any of the four caught types replaces the section with the localized error
   * text. Deployment log initialization therefore still succeeds without the export log.
   */
  private String buildExportLogSection(Long exportLogDocId, Deployment deployment) {
    String exportLogTitle = ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.design-deployments.resources", EXPORT_LOG_TITLE_KEY, getDeploymentLogLocale()) + "\r\n";
    try {
      String exportLogBody = getExportLogBody(exportLogDocId);
      return exportLogTitle.concat(exportLogBody);
    } catch (InvalidContentException | IOException | UncheckedIOException | AppianStorageException e) {
      return logError(exportLogDocId, deployment, e);
    }
  }

  /**
   * Reads the export log as UTF-8 and rejoins its lines with CRLF, normalizing line endings. For
   * example "a\nb\n" becomes "a\r\nb". No trailing CRLF is added here; appendExportLogToHeader
   * adds it. All three readers are closed by try-with-resources.
   */
  private String getExportLogBody(Long exportLogDocId) throws InvalidContentException, IOException, AppianStorageException {
    String exportLog;
    try(BufferedInputStream bufferedIn = new BufferedInputStream(getLegacyServiceProvider().getContentService().getDocumentInputStream(exportLogDocId));
        InputStreamReader exportLogReader = new InputStreamReader(bufferedIn, StandardCharsets.UTF_8);
        BufferedReader br = new BufferedReader(exportLogReader)) {
      exportLog = br.lines().collect(Collectors.joining("\r\n"));
    }
    return exportLog;
  }

  /**
   * Logs the failure with the deployment UUID and returns the localized error text, which takes
   * the place of the export log body.
   */
  private String logError(Long exportLogDocId, Deployment deployment, Exception e) {
    getIxLogger().error("[{}] Failed to append export log with id = {} during deployment log initialization", deployment.getUuid(), exportLogDocId, e);
    return ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.design-deployments.resources", EXPORT_LOG_ERROR_KEY, getDeploymentLogLocale());
  }

  /**
   * Replaces the whole document content with the UTF-8 bytes of the string. createDocumentFromTask
   * relies on this to refresh an existing task document.
   */
  public void updateDeploymentDocument(Long documentId, String newDocumentContent) throws Exception {
    getLegacyServiceProvider().getExtendedContentService().overwriteDocument(
        documentId,
        IOUtils.toInputStream(newDocumentContent, StandardCharsets.UTF_8)
    );
  }

  /**
   * Formats the localized message with logValues and appends it plus CRLF to the log document.
   * Resolving the message happens outside the try, so only the document lookup and write failures
   * are caught and sent to the IX logger.
   */
  public void logDeploymentMessage(String resourceKey, Long logId, Object... logValues) {
    String logMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.design-deployments.resources", resourceKey, getDeploymentLogLocale(), logValues);
    try {
      Document deploymentLog = resolveDocument(logId);
      ExtendedContentService ecs = getLegacyServiceProvider().getExtendedContentService();
      try (OutputStream docOutputStream = ecs.appendToDocument(deploymentLog)) {
        IOUtils.write(logMessage + "\r\n", docOutputStream, StandardCharsets.UTF_8);
      }
    } catch(Exception any) {
      getIxLogger().error("Failed to log the following message to the deployment log with the id = " + logId + ": " + logMessage, any);
    }
  }

  /**
   * With no deployment the diagnostic goes only to the IX logger, without a UUID; otherwise it is
   * written to the deployment's log document.
   */
  public void logDiagnostic(Deployment deployment, Diagnostic logMessage) {
    if (deployment == null) {
      logMessage.log(getIxLogger(), getDeploymentLogLocale(), null);
    } else {
      logDiagnostic(deployment.getUuid(), logMessage, deployment.getDeploymentLogDocId());
    }
  }

  /**
   * The PrintStream writes UTF-8 with CRLF as its line separator. Both streams are closed by
   * try-with-resources, and any failure is logged rather than thrown.
   */
  public void logDiagnostic(String deploymentUuid, Diagnostic logMessage, Long logId) {
    try {
      Document deploymentLog = resolveDocument(logId);
      ExtendedContentService ecs = getLegacyServiceProvider().getExtendedContentService();
      try (OutputStream docOutputStream = ecs.appendToDocument(deploymentLog);
           PrintStream out = PrintStreamWithNewlineConfig.wrapUsingUtf8(docOutputStream, "\r\n")) {
        writeDiagnosticToPrintStream(deploymentUuid, logMessage, out);
      }
    } catch(Exception any) {
      getIxLogger().error("Failed to log the following message to the deployment log with the id = " + logId + ": " + logMessage, any);
    }
  }

  /**
   * Writes one line as "timestamp level message", followed by the stack trace when the diagnostic
   * carries an exception. The diagnostic is also sent to the IX logger with the deployment UUID
   * even when out is null.
   */
  private void writeDiagnosticToPrintStream(String deploymentUuid, Diagnostic logMessage, PrintStream out) {
    if (out != null) {
      out.println(logMessage.getTimestamp() + " " + logMessage.getLevel() + " " + logMessage.getLogMessage(getDeploymentLogLocale()));
      if (logMessage.getException() != null) {
        logMessage.getException().printStackTrace(out);
      }
    }
    logMessage.log(getIxLogger(), getDeploymentLogLocale(), deploymentUuid);
  }

  /**
   * For example, name dev and URL u give "[dev](u)".
   */
  private static String displayConnectedEnvironment(String name, String url) {
    return "[" + name + "](" + url + ")";
  }
}
