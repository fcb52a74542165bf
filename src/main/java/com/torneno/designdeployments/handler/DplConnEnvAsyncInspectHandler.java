package com.torneno.designdeployments.handler;

import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.AsyncInspectRequestData;
import com.torneno.designdeployments.messaging.AsyncInspectRequestMessageHandler;
import com.torneno.designdeployments.messaging.AsyncInspectResultsAcknowledgement;
import com.torneno.designdeployments.messaging.AsyncInspectResultsData;
import com.torneno.designdeployments.messaging.PushAsyncInspectResultsMessageHandler;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.ImportOperation;
import com.torneno.monitoring.prometheus.MonitoredThreadPoolExecutor;
import com.torneno.object.AppianThreadFactory;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.cdt.ConnectedEnvironmentDto;

import java.util.Collections;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The handler responsible for running an inspect action asynchronously.
 * The request will either return a COMPLETED inspect object, or a QUEUED inspect object.
 * If the inspect is QUEUED, a task is queued in a thread pool that runs the inspect logic and then
 * pushes the AsyncInspectResultsData back to the remote environment with a new HTTP request, whose
 * AsyncInspectResultsAcknowledgement is then checked for the COMPLETED status.
 *
 * If anything failed in the initial handling of the inspect request before queueing the task, the handler returns a FAILED
 * inspect object.
 */
public class DplConnEnvAsyncInspectHandler implements ConnectedEnvironmentsHandler {

    public final static String HANDLER_ID = DeploymentHandlerType.ASYNC_INSPECT_HANDLER_ID.getHandlerId();
    private static final Logger LOG = LoggerFactory.getLogger(DplConnEnvAsyncInspectHandler.class);

    private static final int CORE_THREAD_POOL_SIZE = 5;
    private static final int MAX_THREAD_POOL_SIZE = 20;
    private static final String ASYNC_INSPECT_THREAD_POOL_NAME =
            "CompareAndDeployAsyncInspectThreadPool";
    private static final String MANUAL_INSPECT = "ManualInspect";
    private static final AppianThreadFactory APPIAN_THREAD_FACTORY = new AppianThreadFactory(MANUAL_INSPECT,
                    ConfigurationFactory.getConfiguration(FeatureToggleConfiguration.class));
    /**
     * Threads above the core count are reclaimed after 30 seconds idle.
     */
    private static final int THREAD_KEEP_ALIVE = 30_000; //milliseconds
    /**
     * Kept at one so the pool grows past its core size almost at once instead of letting
     * inspections wait behind a long queue.
     */
    private static final int QUEUE_SIZE = 1;
    private static final int SHUTDOWN_TIMEOUT = 60; // seconds

    private final DplConnEnvInspectHandler synchronousInspectHandler;
    private final AsyncInspectRequestMessageHandler requestMessageHandler;
    private final PushAsyncInspectResultsMessageHandler resultMessageHandler;
    private final ConnectedEnvironmentsService connectedEnvironmentsService;
    private final ExecutorService asyncInspectExecService;
    private final ImportFacade importFacade;

    public DplConnEnvAsyncInspectHandler(
            DplConnEnvInspectHandler synchronousInspectHandler,
            AsyncInspectRequestMessageHandler requestMessageHandler,
            PushAsyncInspectResultsMessageHandler resultMessageHandler,
            ConnectedEnvironmentsService connectedEnvironmentsService,
            ImportFacade importFacade) {
        this.synchronousInspectHandler = synchronousInspectHandler;
        this.requestMessageHandler = requestMessageHandler;
        this.resultMessageHandler = resultMessageHandler;
        this.connectedEnvironmentsService = connectedEnvironmentsService;
        this.importFacade = importFacade;
        BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(QUEUE_SIZE);
        // With 5 core threads, a queue of one and a maximum of 20, tasks past the first five fill
        // the single queue slot and then spawn extra threads up to 20; a further submit is
        // rejected and queueInspect turns that into a FAILED response.
        asyncInspectExecService = new MonitoredThreadPoolExecutor(CORE_THREAD_POOL_SIZE, MAX_THREAD_POOL_SIZE, THREAD_KEEP_ALIVE,
                TimeUnit.MILLISECONDS, queue, APPIAN_THREAD_FACTORY, ASYNC_INSPECT_THREAD_POOL_NAME);

        // The hook lets in-flight inspections finish or be cancelled when the JVM stops; each
        // handler instance registers its own hook and pool.
        Thread shutdownThread = new Thread(this::shutdown);
        Runtime.getRuntime()
                .addShutdownHook(shutdownThread);
    }

    /**
     * Waits up to 60 seconds for running tasks, then interrupts them and waits up to another 60,
     * so shutdown can take about two minutes in the worst case.
     */
    void shutdown() {
        if (asyncInspectExecService == null) {
            return;
        }

        asyncInspectExecService.shutdown();

        try {
            if (!asyncInspectExecService.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.SECONDS)) {
                asyncInspectExecService.shutdownNow(); // Cancel currently executing tasks
                // Wait a while for tasks to respond to being cancelled
                if (!asyncInspectExecService.awaitTermination(SHUTDOWN_TIMEOUT, TimeUnit.SECONDS)) {
                    LOG.error("asyncInspectExecService did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            // (Re-)Cancel if current thread also interrupted
            asyncInspectExecService.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread()
                    .interrupt();
        }
    }

    @Override
    public String getBasePath() {
        return HANDLER_ID;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String[] getCapabilities() {
        return new String[] { DeploymentHandlerType.ASYNC_INSPECT_HANDLER_ID.getHandlerId() };
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) {
        ConnectedEnvironmentDto remoteEnvironment = authenticationContext.getConnectedEnvironment();
        // The environment's name and id are read as admin because the calling context is the
        // remote environment, not a local user.
        String remoteEnvironmentName = SpringSecurityContextHelper.runAsAdmin(remoteEnvironment::getName);
        Long remoteEnvironmentId = SpringSecurityContextHelper.runAsAdmin(remoteEnvironment::getId);
        try {
            AsyncInspectRequestData asyncInspectRequestData = SpringSecurityContextHelper.runAsAdmin(() ->
                    requestMessageHandler.processHttpRequest(request));
            AsyncInspectResultsData responseData = runInspect(asyncInspectRequestData, remoteEnvironmentId, remoteEnvironmentName);
            requestMessageHandler.updateHttpResponse(response, responseData, remoteEnvironmentId);
        } catch (Exception e) {
            LOG.error("CE Async Inspect handler failed to initialize the inspect action.", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Creates an import operation from the inspect request and runs the inspect, either synchronously or in the thread pool.
     *
     * @param inspectRequestData  The message sent from a source environment to initiate running inspect
     * @param remoteEnvironmentId the remote environment's id so we can push results back
     * @param remoteEnvironmentName the remote environment's name for logging
     * @return the message that will be sent back to the source environment
     */
    AsyncInspectResultsData runInspect(AsyncInspectRequestData inspectRequestData, Long remoteEnvironmentId,
            String remoteEnvironmentName) {
        Long packageDocId = inspectRequestData.getExportZipFile().getDocId();
        ImportOperation importOperation;
        try {
            importOperation = SpringSecurityContextHelper.runAsAdmin(() -> importFacade.createAndValidateImportOperation(packageDocId, null, null, Collections.emptySet()));
        } catch (Exception e) {
            SpringSecurityContextHelper.runAsAdmin(() -> synchronousInspectHandler.cleanInspectDocuments(packageDocId, null));
            String errorMessage = synchronousInspectHandler.handleInspectFailure(e);
            return new AsyncInspectResultsData(inspectRequestData.getInspectRequestId(),
                    errorMessage, AsyncInspectResultsData.InspectionRequestStatus.FAILED);
        }
        if (isLongRunningInspection(importOperation)) {
            // Guarded by the debug level but logged at info, so these lines appear only when debug
            // is enabled.
            if (LOG.isDebugEnabled()) {
                LOG.info("Asynchronously running the CE inspection of the package: bytes={}; objects={};", importOperation.getPackageDoc()
                        .getSize(), importOperation.getObjectsInPackage());
            }
            return queueInspect(importOperation, inspectRequestData, remoteEnvironmentId, remoteEnvironmentName);
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.info("Synchronously running the CE inspection of the package: bytes={}; objects={};", importOperation.getPackageDoc()
                        .getSize(), importOperation.getObjectsInPackage());
            }
            return getCrossEnvironmentInspectResultsData(importOperation, inspectRequestData, remoteEnvironmentId);
        }
    }

    /**
     * Checks if the inspection should be run asynchronously.
     *
     * @param importOperation to run
     * @return whether the inspection should be run asynchronously
     */
    boolean isLongRunningInspection(ImportOperation importOperation) {
        return importOperation.isLongRunningInspection();
    }

    /**
     * Asynchronously queues the inspect and returns the status QUEUED as soon as possible or a FAILED
     * status if an error was immediately found.
     *
     * @see AsyncInspectResultsData.InspectionRequestStatus
     * @param importOperation     to be inspected
     * @param inspectRequestData  The message sent from a source environment to initiate running inspect
     * @param remoteEnvironmentId the remote environment's id so we can push results back
     * @param remoteEnvironmentName the remote environment's name for logging
     * @return the initial response message
     */
    AsyncInspectResultsData queueInspect(ImportOperation importOperation, AsyncInspectRequestData inspectRequestData, Long remoteEnvironmentId,
            String remoteEnvironmentName) {
        Runnable runnable = () -> {
            LOG.debug("Starts the async inspect requested by {}.", remoteEnvironmentName);
            try {
                AsyncInspectResultsData asyncInspectResultsData =
                        getCrossEnvironmentInspectResultsData(importOperation, inspectRequestData, remoteEnvironmentId);
                HttpResponse response = pushResultsBackToSource(remoteEnvironmentId, asyncInspectResultsData);
                processPushResponseMessage(remoteEnvironmentId, response);
            } catch (Exception e) {
                LOG.error("Error during asynchronous inspect thread, sent from connected environment '{}': {}", remoteEnvironmentName,
                        e.getMessage(), e);
            } finally {
                LOG.debug("Finished the async inspect request requested by {}.", remoteEnvironmentName);
            }
        };
        try {
            asyncInspectExecService.execute(runnable);
        } catch (Exception error) {
            // A RejectedExecutionException from a full pool or a shut-down executor becomes a
            // FAILED response whose message is the exception text.
            safeDocumentCleanup(importOperation);
            return new AsyncInspectResultsData(inspectRequestData.getInspectRequestId(), error.getLocalizedMessage(),
                    AsyncInspectResultsData.InspectionRequestStatus.FAILED);
        }
        // On success the message field carries the current time in milliseconds rather than
        // inspection results.
        return new AsyncInspectResultsData(inspectRequestData.getInspectRequestId(), String.valueOf(System.currentTimeMillis()),
                AsyncInspectResultsData.InspectionRequestStatus.QUEUED);
    }

    /**
     * Runs the inspection and cleans up the inspection documents afterwards.
     *
     * @param importOperation     to be inspected
     * @param inspectRequest      The message sent from a source environment to initiate running inspect
     * @param remoteEnvironmentId the remote environment's id so we can push results back
     * @return AsyncInspectResultsData the message to send to the remote environment
     */
    AsyncInspectResultsData getCrossEnvironmentInspectResultsData(ImportOperation importOperation, AsyncInspectRequestData inspectRequest,
                                                       Long remoteEnvironmentId) {
        try {
            String inspectResults = synchronousInspectHandler.getInspectResults(importOperation, remoteEnvironmentId,
                    inspectRequest.getIcfDocumentId());
            return new AsyncInspectResultsData(inspectRequest.getInspectRequestId(), inspectResults, AsyncInspectResultsData.InspectionRequestStatus.COMPLETED);
        } finally {
            safeDocumentCleanup(importOperation);
        }
    }

    /**
     * Cleanup errors are logged and swallowed so they never replace the inspection result or
     * exception.
     */
    void safeDocumentCleanup(ImportOperation importOperation) {
        Document packageDoc = importOperation.getPackageDoc();
        Document propertiesDoc = importOperation.getPropertiesDoc();
        //short circuit this if there is no work to do.
        if (packageDoc != null || propertiesDoc != null) {
            try {
                SpringSecurityContextHelper.runAsAdmin(() -> synchronousInspectHandler.cleanInspectDocuments(
                        packageDoc == null ? null : packageDoc.getId(),
                        propertiesDoc == null ? null : propertiesDoc.getId()));
            } catch (Exception any) {
                LOG.warn("Failed to delete the inspection artifacts: the package {}, the properties {}", packageDoc, propertiesDoc, any);
            }
        }
    }

    /**
     * First creates the http request being used to push the data back
     * then it immediately executes that http request to the remote environment
     *
     * @param remoteEnvironmentId      The environment to send results back to
     * @param asyncInspectResultsData details of the inspect results
     * @return the response from the push back
     * @throws Exception if the push fails
     */
    HttpResponse pushResultsBackToSource(Long remoteEnvironmentId, AsyncInspectResultsData asyncInspectResultsData) throws Exception {
        HttpEntity httpRequest = resultMessageHandler.createHttpRequest(asyncInspectResultsData, remoteEnvironmentId);

        //make the actual request back to the remote environment
        return runAsAdminWithException(() -> connectedEnvironmentsService
                .makeFeatureRequestWithMaximumTimeout(remoteEnvironmentId, DeploymentHandlerType.PUSH_ASYNC_INSPECT_RESULTS_HANDLER_ID.getHandlerId(),
                        httpRequest));
    }

    <T> T runAsAdminWithException(Callable<T> c) throws Exception {
        return SpringSecurityContextHelper.runAsAdminWithException(c);
    }

    /**
     * Processes the business logic for receiving an AsyncInspectResultsAcknowledgement from the remote environment
     *
     * @param remoteEnvironmentId the remote environment we are expecting the response from
     * @param response the http response
     */
    void processPushResponseMessage(Long remoteEnvironmentId, HttpResponse response) {
        // A non-COMPLETED acknowledgement is only logged; results are not pushed again.
        AsyncInspectResultsAcknowledgement acknowledgedResults = resultMessageHandler.processHttpResponse(response);
        if (acknowledgedResults.getStatus() != AsyncInspectResultsAcknowledgement.AsyncInspectStatus.COMPLETED) {
            LOG.warn("The AsyncInspectResultsAcknowledgement from connected environment [{}] "
                    + "did not have the COMPLETED status. Acknowledgement was [{}]", remoteEnvironmentId, acknowledgedResults);
        }
    }

}
