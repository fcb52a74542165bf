/*
 * Decides whether a package inspection runs inline or on a background thread pool, and also runs
 * queued inspection tasks as a task observer. activate validates an import operation built from
 * the document ids in its arguments. It goes to the background when asyncOnly is set or the
 * operation reports a long-running inspection: it registers the request, wraps the synchronous
 * inspect reaction in an AsyncInspectCallable, submits it as the calling user and returns at once
 * with a dictionary holding the inspect id and a start time. Otherwise the synchronous reaction's
 * result is returned directly. As an observer it accepts SYNC_INSPECT tasks only, runs them on the
 * calling thread and passes a COMPLETED task to the result consumer.
 */
package com.torneno.designdeployments.ix;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.type.Cast;
import com.torneno.core.util.FluentDictionary;
import com.torneno.designdeployments.core.DeploymentAsyncTask;
import com.torneno.designdeployments.core.DeploymentAsyncTask.DeploymentAsyncTaskBuilder;
import com.torneno.designdeployments.core.DeploymentAsyncTask.TaskStatus;
import com.torneno.designdeployments.core.DeploymentAsyncTask.TaskType;
import com.torneno.designdeployments.core.observer.AsyncTaskAgent;
import com.torneno.designdeployments.core.observer.AsyncTaskObserver;
import com.torneno.designdeployments.ix.AsyncInspectCallable.SyncInspectionFunction;
import com.torneno.designdeployments.util.DeploymentUtil;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.ImportFacadeException;
import com.torneno.ix.ImportOperation;
import com.torneno.monitoring.prometheus.MonitoredThreadPoolExecutor;
import com.torneno.object.AppianThreadFactory;
import com.torneno.object.SpringSecurityCallable;
import com.torneno.object.action.InspectReaction;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.type.TypeService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torneno.core.Constants.BOOLEAN_TRUE;
import static com.torneno.core.expr.exceptions.ParameterCountException.checkBackwardsCompatible;
import static com.torneno.core.expr.portable.Type.BOOLEAN;
import static com.torneno.core.expr.portable.Type.STRING;
import static com.torneno.core.expr.portable.Type.TIMESTAMP;
import static com.torneno.core.expr.portable.Value.FALSE;
import static com.torneno.core.expr.portable.Value.TRUE;
import static com.torneno.designdeployments.util.DeploymentUtil.prepareInspectResultsForDeployment;
import static com.torneno.object.action.ImportDeploymentHelper.getOptionalDocId;
import static com.torneno.security.auth.SpringSecurityContextHelper.runAs;
import static java.util.Collections.emptySet;

public class AsyncInspectReaction implements ReactionFunction, AsyncTaskObserver {

  /**
   * Shared by all instances for logging the chosen path, submissions and failures.
   */
  private static final Logger LOG = LoggerFactory.getLogger(AsyncInspectReaction.class);

  /**
   * Core and maximum thread counts of the background inspection pool.
   */
  static final int CORE_THREAD_POOL_SIZE = 5;
  static final int MAX_THREAD_POOL_SIZE = 20;
  private static final String ASYNC_INSPECT_THREAD_POOL_NAME = "ManualAsyncInspectThreadPool";
  private static final String MANUAL_INSPECT = "ManualInspect";
  /**
   * Built once at class load from the feature toggle configuration and shared by every pool this
   * class creates.
   */
  private static final AppianThreadFactory APPIAN_THREAD_FACTORY = new AppianThreadFactory(MANUAL_INSPECT, ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class));
  /**
   * Idle time for threads above the core size, in milliseconds (30 seconds), because the pool is
   * built with TimeUnit.MILLISECONDS.
   */
  private static final int THREAD_KEEP_ALIVE = 30000;
  /**
   * Capacity of the pool's work queue, so at most one submitted inspection waits there at a time.
   */
  private static final int QUEUE_SIZE = 1;
  /**
   * Keys of the dictionary built by getAsyncResponse, public so callers can read the async reply.
   */
  public static final String IS_ASYNC_RETURN_VALUE = "isAsync";
  public static final String ASYNC_INSPECT_ID_RETURN_VALUE = "asyncInspectId";
  public static final String ASYNC_START_TIME_RETURN_VALUE = "startTime";

  /**
   * Immutable one-element set checked by processDeploymentTask and returned by
   * getSupportedTaskTypes.
   */
  private final Set<TaskType> supportedTaskTypes = Collections.singleton(TaskType.SYNC_INSPECT);

  private final InspectReaction synchronousInspectReaction;
  private final ServiceContextProvider serviceContextProvider;
  private final ExecutorService asyncInspectThreadPool;
  private final AsyncTaskAgent asyncTaskAgent;
  private final ImportFacade importFacade;
  private final TypeService typeService;

  public AsyncInspectReaction(
    ServiceContextProvider serviceContextProvider,
    InspectReaction synchronousInspectReaction,
    AsyncTaskAgent asyncTaskAgent,
    ImportFacade importFacade,
    TypeService typeService
  ) {
    this.serviceContextProvider = serviceContextProvider;
    this.synchronousInspectReaction = synchronousInspectReaction;
    this.asyncTaskAgent = asyncTaskAgent;
    this.importFacade = importFacade;
    this.typeService = typeService;
    // Each instance owns its own executor; it is created here and never shut down in this class.
    final BlockingQueue<Runnable> queue = new ArrayBlockingQueue<Runnable>(QUEUE_SIZE);
    asyncInspectThreadPool =
      new MonitoredThreadPoolExecutor(CORE_THREAD_POOL_SIZE, MAX_THREAD_POOL_SIZE,
        THREAD_KEEP_ALIVE, TimeUnit.MILLISECONDS,
        queue, APPIAN_THREAD_FACTORY, ASYNC_INSPECT_THREAD_POOL_NAME);
  }

  @Override
  public String getKey() {
    return "aos_asyncInspect";
  }

  public InspectReaction getSynchronousInspectReaction() {
    return synchronousInspectReaction;
  }

  /**
   * Default activate, using the in-memory cache and deciding between synchronous and asynchronous inspection.
   */
  @Override
  public Value activate(Value[] args) {
    // Defaults: cache results in memory, let the operation decide sync versus async, generate a
    // new id, keep the inspected documents and return raw JSON.
    return activate(args, TaskType.IN_MEMORY_CACHE, false, null, false, false);
  }

  public Value activate(
    Value[] args,
    TaskType cachingTaskType,
    boolean asyncOnly,
    String inspectionUuid,
    boolean cleanInspectedDocuments,
    boolean userFriendlyFormat) {
    // Accepts between 1 and 7 arguments; argument 0 is the package document id, and arguments 1
    // and 2 are the optional properties and secondary package document ids.
    checkBackwardsCompatible(args, 1, 7);
    // Declared outside the try so both catch blocks can report it, even when reading argument 0
    // fails.
    Long packageDocId = null;
    Long propertiesDocId = getOptionalDocId(args, 1);
    Long secondaryPackageDocId = getOptionalDocId(args, 2);
    ServiceContext serviceContext = serviceContextProvider.get();
    final Value inspectResult;
    try {
      // Argument 0 must hold an Integer; a failed cast or a null value falls into the generic
      // catch below.
      packageDocId = Long.valueOf((Integer) args[0].getValue());
      ImportOperation importOperation = importFacade.createAndValidateImportOperation(packageDocId, propertiesDocId, secondaryPackageDocId, emptySet());
      // asyncOnly forces the background path whatever size the operation reports.
      if (asyncOnly || isLongRunningInspection(importOperation)) {
        if (LOG.isDebugEnabled()) {
          LOG.info("Asynchronously running the inspection of the package: bytes={}; objects={};",
              importOperation.getPackageDoc().getSize(), importOperation.getObjectsInPackage());
        }

        // A caller-supplied uuid becomes the task id so the caller can find the results later;
        // without one a fresh request id is generated.
        String asyncInspectId = (inspectionUuid == null) ? DeploymentUtil.generateRequestId() : inspectionUuid;
        inspectResult =
          executeAsyncInspect(serviceContext, args, importOperation, cachingTaskType, asyncInspectId, cleanInspectedDocuments, userFriendlyFormat);
      } else {
        if (LOG.isDebugEnabled()) {
          LOG.info("Synchronously running the inspection of the package: bytes={}; objects={};",
              importOperation.getPackageDoc().getSize(), importOperation.getObjectsInPackage());
        }
        inspectResult = synchronousInspectReaction.runInspectWithMetrics(importOperation, args);
      }
    } catch (ImportFacadeException e) {
      LOG.error(e.getLocalizedMessage(), e);
      return InspectReaction.returnErrorResults(packageDocId, propertiesDocId, secondaryPackageDocId, e, serviceContext.getLocale());
    } catch (Exception error) {
        String errorMessage = "An error occurred during the asynchronous inspection of the package. packageDocId=" + packageDocId;
        LOG.error(errorMessage, error);
      return InspectReaction.returnError(ImportFacadeException.ImportFailure.ASYNC_INSPECT_ERROR, error.getLocalizedMessage());
    }
    return inspectResult;
  }

  /**
   * Builds the fixed seven-argument array for the synchronous reaction, padding missing optional
   * ids with typed nulls. Example: a list of one value p gives [p, null, null, TRUE, TRUE, TRUE,
   * FALSE]. The list must not be empty; processDeploymentTask checks that first.
   */
  static Value[] getInspectionArguments(List<Value> argumentsList) {
    int argsSize = argumentsList.size();
    return new Value[]{
      argumentsList.get(0),
      argsSize > 1 ? argumentsList.get(1) : Type.NULL.nullValue(),
      argsSize > 2 ? argumentsList.get(2) : Type.NULL.nullValue(),
      TRUE,
      TRUE,
      TRUE,
      FALSE
    };
  }

  /**
   * Package-private seam; the decision comes entirely from the import operation.
   */
  boolean isLongRunningInspection(ImportOperation importOperation) {
    return importOperation.isLongRunningInspection();
  }

  public Value executeAsyncInspect(
    ServiceContext serviceContext,
    Value[] args,
    ImportOperation importOperation,
    TaskType cachingTaskType,
    String inspectionUuid,
    boolean cleanInspectedDocuments,
    boolean userFriendlyFormat)
    throws ImportFacadeException {

    // The identity is read here on the request thread, because the pool thread gets the user only
    // through the SpringSecurityCallable built from this name.
    String runAsUsername = getCurrentUserName(serviceContext);
    String packageName = getPackageName(importOperation);
    LOG.debug("Submitting Inspecting {} asynchronously", packageName);
    // The request is registered before submission, so it is recorded even if the pool then rejects
    // the task.
    ImportOperation.registerIxRequest(runAsUsername, importOperation, true);

    AsyncInspectCallable asyncInspectCallable = createAsyncInspectCallable(
      args, importOperation, cachingTaskType, inspectionUuid, cleanInspectedDocuments, userFriendlyFormat
    );

    try {
      Future<Void> asyncInspectTask = submitCallable(runAsUsername, asyncInspectCallable);
      LOG.debug("The async inspect task '{}' was submitted.", asyncInspectTask);
      // The Future is only logged and never awaited, so the caller gets the id and start time
      // while the inspection is still running.
      return getAsyncResponse(asyncInspectCallable.getInspectId());
    } catch (RejectedExecutionException error) {
      String errorMessage =
        "A RejectedExecutionException exception was thrown during the asynchronous inspection of the package. " +
          "packageId=" + importOperation.getPackageDoc().getId() + ", " +
          "packageDisplayName=" + importOperation.getPackageDoc().getDisplayName();
      LOG.error(errorMessage, error);
      return InspectReaction.returnError(ImportFacadeException.ImportFailure.ASYNC_INSPECT_REJECTION, error.getLocalizedMessage());
    }
  }

  public String getCurrentUserName(ServiceContext serviceContext) {
    return serviceContext.getIdentity().getIdentity();
  }

  public Future<Void> submitCallable(String runAsUsername, AsyncInspectCallable asyncInspectCallable) {
    // Wrapping the callable makes the pool thread run the inspection as the requesting user.
    return getThreadPool().submit(new SpringSecurityCallable<Void>(runAsUsername, asyncInspectCallable));
  }

  /**
   * Creates a new {@link AsyncInspectCallable} to run an inspection
   * asynchronously and notify registered observers with the results.
   * @param args the arguments passed from the SAIL interface
   * @param importOperation object that contains inspection parameters
   * @param cachingTaskType the task type used to cache the results
   * @return A callable that can be used to call the inspection service on
   * an asynchronous thread, then notify register observers when the inspection
   * is completed or failed.
   */
  AsyncInspectCallable createAsyncInspectCallable(
    Value[] args, ImportOperation importOperation, TaskType cachingTaskType, String inspectionUuid, boolean cleanInspectedDocuments, boolean userFriendlyFormat
  ) {
    // This lambda runs later on a pool thread, not when the callable is created.
    SyncInspectionFunction syncInspectionFunction = () -> {
      try {
        final Value<Dictionary> inspectionResults = synchronousInspectReaction.runInspect(importOperation, args, true);
          // userFriendlyFormat chooses the deployment-ready string from
          // prepareInspectResultsForDeployment over the plain JSON of the result dictionary.
          return userFriendlyFormat ? prepareInspectResultsForDeployment(typeService, inspectionResults.getValue()) : inspectionResults.toJson();
      }  finally {
        if (cleanInspectedDocuments) {
          Document propertiesDoc = importOperation.getPropertiesDoc();
          Document secondaryPackageDoc = importOperation.getSecondaryPackageDoc();
          // The inspection uuid doubles as the cleanup task id. The package document is always
          // passed, and the optional documents are null-checked first.
          safeDocumentCleanup(
            inspectionUuid,
            importOperation.getPackageDoc().getId(),
            propertiesDoc == null ? null : propertiesDoc.getId(),
            secondaryPackageDoc == null ? null :secondaryPackageDoc.getId()
          );
        }
      }
    };
    return new AsyncInspectCallable(asyncTaskAgent, inspectionUuid, getPackageName(importOperation), cachingTaskType, syncInspectionFunction);
  }

  /**
   * Notify observers that the specified documents should be safely cleaned up.
   */
  void safeDocumentCleanup(String taskId, Long packageDocumentId, Long icfDocumentId, Long secondaryPackageDocumentId) {
    // The package id is always added; the other two only when non-null. Example: package 12, no
    // properties document and secondary 40 give two document values, 12 and 40.
    List<Value> documentIds = new ArrayList<>();
    documentIds.add(Type.DOCUMENT.valueOf(packageDocumentId.intValue()));
    if (icfDocumentId != null) {
      documentIds.add(Type.DOCUMENT.valueOf(icfDocumentId.intValue()));
    }
    if (secondaryPackageDocumentId != null) {
      documentIds.add(Type.DOCUMENT.valueOf(secondaryPackageDocumentId.intValue()));
    }
    // Deletion is not done here: observers get a REQUESTED DELETE_DOCUMENTS task stamped with the
    // current time and handle it.
    asyncTaskAgent.notifyTaskObservers(
      new DeploymentAsyncTaskBuilder()
        .withTaskStatus(TaskStatus.REQUESTED)
        .withTaskType(TaskType.DELETE_DOCUMENTS)
        .withTaskId(taskId)
        .withIssuedTime(System.currentTimeMillis())
        .withArguments(documentIds)
        .build()
    );
  }

  String getPackageName(ImportOperation importOperation) {
    // Prefers the external file name and falls back to the display name when it is null.
    String packageName = importOperation.getPackageDoc().getExternalFilename();
    if (packageName == null) {
      packageName = importOperation.getPackageDoc().getDisplayName();
    }
    return packageName;
  }

  /**
   * Returns the {@link ExecutorService} used to submit inspection tasks to run on a separate thread.
   * @return the {@link ExecutorService} used to submit inspection tasks to run on a separate thread.
   */
  ExecutorService getThreadPool() {
    return asyncInspectThreadPool;
  }

  /**
   * Returns a {@link Value} containing a response for the asynchronous inspection.
   */
  public static Value getAsyncResponse(String asyncInspectId) {
    // The start time is taken when this reply is built, which is just after submission, not when a
    // pool thread picks up the task.
    return FluentDictionary.create()
      .put("success", BOOLEAN.valueOf(BOOLEAN_TRUE))
      .put(IS_ASYNC_RETURN_VALUE, BOOLEAN.valueOf(BOOLEAN_TRUE))
      .put(ASYNC_INSPECT_ID_RETURN_VALUE, STRING.valueOf(asyncInspectId))
      .put(ASYNC_START_TIME_RETURN_VALUE, TIMESTAMP.valueOf(Cast.toKTimestamp(System.currentTimeMillis())))
      .toValue();
  }

  /**
   * No follow-up work is done on commit.
   */
  @Override
  public void commit(Value[] args, Value result) {
  }

  /**
   * Nothing is undone on rollback.
   */
  @Override
  public void rollback(Value[] args, Value result) {
  }

  /**
   * Run the inspection task as the given user using Spring Security.
   * @param userName the name of the user as which the task should be run
   * @param callable the {@link Callable} containing the task to run
   * @param <T> the return type of the {@link Callable} task
   * @return the result of the task
   */
  <T> T runInspectionTaskAsUser(String userName, Callable<T> callable) {
    // Runs the callable on the current thread under the given user's security context and returns
    // its value.
    return runAs(userName, callable);
  }

  @Override
  public boolean processDeploymentTask(final DeploymentAsyncTask inspectionTask, final TaskResultConsumer taskResultConsumer) {
    // Returns false without running anything when the task type or its arguments are unusable.
    final TaskType taskType = inspectionTask.getTaskType();
    if (!supportedTaskTypes.contains(taskType)) {
      LOG.warn("AsyncInspectReaction does not support the DeploymentAsyncTask with the type {}: {}", taskType, inspectionTask);
      return false;
    }

    final List<Value> argumentsList = inspectionTask.getArguments();
    // A null or empty argument list is rejected here, which getInspectionArguments relies on
    // because it reads element 0.
    if (CollectionUtils.isEmpty(argumentsList)) {
      LOG.warn("AsyncInspectReaction requires non-empty parameter for the inspection: {}", argumentsList);
      return false;
    }
    Value[] inspectionArguments = getInspectionArguments(argumentsList);
    // Runs the synchronous reaction's full activate on the observer's thread, with the fixed flags
    // from getInspectionArguments.
    final Value<Dictionary> inspectionResults = synchronousInspectReaction.activate(inspectionArguments);
    final String inspectionResult = prepareInspectResultsForDeployment(typeService, inspectionResults.getValue());
    // The results are always converted to the deployment-ready format here, with no raw JSON
    // option.
    createCompletedTask(inspectionTask, taskResultConsumer, inspectionResult);
    return true;
  }

  private void createCompletedTask(final DeploymentAsyncTask task, final TaskResultConsumer taskResultConsumer, final String responseString) {
    // The completed task keeps the original id, type and arguments and adds the result string, so
    // consumers can match it to the request.
    final DeploymentAsyncTask completedTask = new DeploymentAsyncTaskBuilder()
      .withTaskId(task.getTaskId())
      .withTaskStatus(TaskStatus.COMPLETED)
      .withTaskType(task.getTaskType())
      .withArguments(task.getArguments())
      .withResults(responseString)
      .build();

    taskResultConsumer.accept(completedTask);
  }

  @Override
  public Set<TaskType> getSupportedTaskTypes() {
    // Returns the same immutable set used by the check in processDeploymentTask.
    return supportedTaskTypes;
  }
}
