/*
 * Exposes an expression function that asks a connected environment to inspect an export package
 * and returns the outcome as an expression value. Evaluation reads the arguments and fetches the
 * target's advertised feature list once. It then takes one of three paths: the newer async
 * handler, the legacy async handler, or a synchronous upload of the zip document whose JSON reply
 * is parsed. The async paths send a generated request id and a document reference, and return
 * completed results, an in-progress dictionary carrying that id, or an error marker. Known
 * failures become JSON error strings built with error() and are parsed into values rather than
 * thrown.
 */
package com.torneno.designdeployments.functions.app;

import static com.torneno.core.expr.portable.Type.STRING;
import static com.torneno.designdeployments.messaging.AsyncInspectResultsData.InspectionRequestStatus.COMPLETED;
import static com.torneno.designdeployments.messaging.AsyncInspectResultsData.InspectionRequestStatus.FAILED;
import static com.torneno.designdeployments.messaging.AsyncInspectResultsData.InspectionRequestStatus.QUEUED;
import static com.torneno.designobjectdiffs.functions.application.DesignObjectDiffsConnEnvReturnJson.error;
import static com.torneno.object.action.IxDocumentManager.fromJson;
import static com.torneno.suiteapi.content.Content.VERSION_CURRENT;
import static java.lang.Boolean.FALSE;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedenvironments.ConnectedEnvironmentsService;
import com.torneno.connectedenvironments.EnvironmentException;
import com.torneno.connectedenvironments.EnvironmentTimeoutException;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.API;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.AsyncInspectRequestData;
import com.torneno.designdeployments.messaging.AsyncInspectRequestMessageHandler;
import com.torneno.designdeployments.messaging.AsyncInspectResultsData;
import com.torneno.designdeployments.messaging.DeploymentMessageHandler;
import com.torneno.designdeployments.messaging.LegacyAsyncInspectRequestMessageHandler;
import com.torneno.designdeployments.messaging.transit.DeploymentFile;
import com.torneno.designdeployments.util.DeploymentUtil;
import com.torneno.ix.analysis.InspectMissingRefResultTransformer;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DplConnEnvInspectBuiltIn extends PublicFunction {

  private static final long            serialVersionUID       = 1L;
  private static final String          FN_NAME                = "dpl_app_inspectConnectedEnvironment";
  /**
   * Order matches the positional arguments read in eval: environment id, export zip document id,
   * optional save flag, optional ICF document id.
   */
  private static final String[]        KEYWORDS               = { "envId", "exportZipId", "shouldSaveZip", "icfDocId" };
  /**
   * Only the first two keywords are required, so callers may pass two, three or four arguments.
   */
  private static final int             MIN_ARGS               = 2;
  /**
   * Counter incremented once per timeout, on both the async and synchronous paths.
   */
  private static final String          TIMEOUT_RECEIVED_METRIC_KEY = "deploymentMgr.inspectPackage.timeOutCount";
  private static final Logger          LOG                    = LoggerFactory.getLogger(DplConnEnvInspectBuiltIn.class);
  /**
   * The public status markers below are returned under the INSPECT_RESULT_KEY entry of the
   * dictionaries built for async responses.
   */
  public static final String           ASYNC_THREAD_ERROR_TEXT                    = "ASYNC_INSPECT_ERROR";
  public static final String           ASYNC_INSPECT_PROGRESS_STATUS              = "ASYNC_INSPECT_IN_PROGRESS";
  public static final Id               FN_ID                  = new Id(Domain.SYS, FN_NAME);
  static final String                  INSPECT_RESULT_VALUE   = "value";
  static final String                  INSPECT_RESULT_SUCCESS = "successResults";
  static final String                  TIMEOUT_ERROR_TEXT     = "The environment timed out while inspecting";
  /**
   * Message placed in the returned error value on timeout, while TIMEOUT_ERROR_TEXT is only
   * written to the log.
   */
  static final String                  TIMEOUT_ERROR_SENTINEL = "timeout";
  static final String                  ASYNC_INSPECT_UNEXPECTED_STATUS = "ASYNC_INSPECT_UNEXPECTED_RETURN";
  static final String                  INSPECT_RESULT_KEY     = "inspectRunningResult";
  /**
   * Collaborators are transient, so Java serialization skips them and a deserialized instance
   * holds null here.
   */
  private final transient ConnectedEnvironmentsService     connectedEnvironmentsService;
  private final transient LegacyServiceProvider            legacyServiceProvider;
  private final transient TypeService                      typeService;
  private final transient LegacyAsyncInspectRequestMessageHandler legacyAsyncInspectRequestMessageHandler;
  private final transient AsyncInspectRequestMessageHandler asyncInspectRequestHandler;
  /**
   * Applied to every parsed inspect result, including error JSON that reaches
   * remoteInspectResultsToValue from the synchronous path.
   */
  private final transient List<InspectMissingRefResultTransformer> inspectMissingRefResultTransformers;

  public DplConnEnvInspectBuiltIn(ConnectedEnvironmentsService connectedEnvironmentsService, LegacyServiceProvider legacyServiceProvider, TypeService typeService,
      LegacyAsyncInspectRequestMessageHandler legacyAsyncInspectRequestMessageHandler, AsyncInspectRequestMessageHandler asyncRequestMessageHandler
      , List<InspectMissingRefResultTransformer> inspectMissingRefResultTransformers) {
    setKeywords(KEYWORDS);
    this.connectedEnvironmentsService = connectedEnvironmentsService;
    this.legacyServiceProvider = legacyServiceProvider;
    this.typeService = typeService;
    this.legacyAsyncInspectRequestMessageHandler = legacyAsyncInspectRequestMessageHandler;
    this.asyncInspectRequestHandler = asyncRequestMessageHandler;
    this.inspectMissingRefResultTransformers = inspectMissingRefResultTransformers;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context){
    // Enforces between MIN_ARGS (2) and KEYWORDS.length (4) arguments.
    check(value, MIN_ARGS, KEYWORDS.length);
    Long envId = value[0].longValue();
    Long exportZipId = value[1].longValue();
    boolean shouldSaveZip = false;
    // With only two arguments the save flag stays false, so the synchronous path deletes the
    // downloaded zip afterwards.
    if (value.length > MIN_ARGS) {
      shouldSaveZip = value[2].booleanValue();
    }
    Long icfDocId = null;
    // The ICF document id is read only when all four arguments are given and the fourth is
    // non-null; with three arguments it stays null.
    if (value.length == KEYWORDS.length && !value[3].isNull()) {
      icfDocId = value[3].longValue();
    }
    return runInspect(envId, exportZipId, shouldSaveZip, icfDocId);
  }

  private Value runInspect(Long envId, Long exportZipId, boolean shouldSaveZip, Long icfDocId) {
    final List<String> supportedRemoteEnvFeatures;
    try {
      // One feature lookup serves both the path choice below and the handler-id choice in
      // makeInspectRequest.
      supportedRemoteEnvFeatures = connectedEnvironmentsService.getEnvironmentFeatures(envId);
    } catch (EnvironmentException e) {
      // An unreachable environment ends evaluation here with an error value and makes no inspect
      // request.
      return logAndReturnConnectionError(e);
    }
    // Use the newest inspect mechanism the target environment advertises
    if (isAsyncEnabledOnTarget(supportedRemoteEnvFeatures)) {
      return makeAsyncInspectRequest(envId, exportZipId, icfDocId);
    } else if (isLegacyAsyncInspectEnabledOnTarget(supportedRemoteEnvFeatures)) {
      return makeLegacyAsyncInspectRequest(envId, exportZipId, icfDocId);
    } else {
      // The synchronous path ignores icfDocId; its returned string may be real results or an error
      // JSON string, and both are parsed the same way.
      String inspectResponse = makeInspectRequest(envId, supportedRemoteEnvFeatures, exportZipId, shouldSaveZip);
      return remoteInspectResultsToValue(inspectResponse);
    }
  }

  /**
   * Returns the same message as handleConnectionError, but as a parsed value rather than a JSON
   * string.
   */
  private Value<Object> logAndReturnConnectionError(EnvironmentException e) {
    LOG.error("The specified environment is not available", e);
    TypedValue typedValue = fromJson(error("The specified environment is not available"), typeService);
    return API.typedValueToValue(typedValue);
  }

  Value makeLegacyAsyncInspectRequest(Long envId, Long exportZipId, Long icfDocId) {
    return makeAsyncInspectRequestToSpecificHandler(envId, exportZipId, icfDocId, legacyAsyncInspectRequestMessageHandler);
  }

  Value makeAsyncInspectRequest(Long envId, Long exportZipId, Long icfDocId) {
    return makeAsyncInspectRequestToSpecificHandler(envId, exportZipId, icfDocId, asyncInspectRequestHandler);
  }

  /**
   * Shared by both async variants, which differ only in the handler that builds the request body,
   * names the remote feature and reads the reply. A fresh request id is generated per call, the
   * export zip is referenced by document id, and the request goes out with the maximum timeout.
   * Only HTTP 200 replies are processed; other codes yield a generic error value.
   */
  private Value makeAsyncInspectRequestToSpecificHandler(Long envId, Long exportZipId, Long icfDocId,
     DeploymentMessageHandler<AsyncInspectRequestData, AsyncInspectResultsData> messageHandler) {
    try {
      String remoteHandlerId = messageHandler.getHandlerId();
      String inspectRequestId = DeploymentUtil.generateRequestId();
      DeploymentFile exportZipDeploymentFile = new DeploymentFile(exportZipId, false);
      AsyncInspectRequestData asyncInspectRequestData = new AsyncInspectRequestData(inspectRequestId, exportZipDeploymentFile, icfDocId);
      HttpEntity httpRequest = messageHandler.createHttpRequest(asyncInspectRequestData, envId);
      HttpResponse response = connectedEnvironmentsService.makeFeatureRequestWithMaximumTimeout(envId, remoteHandlerId, httpRequest);
      int responseCode = response.getStatusLine().getStatusCode();
      if (responseCode == HttpStatus.SC_OK) {
        AsyncInspectResultsData asyncInspectResultsData = messageHandler.processHttpResponse(response);
        // The locally generated request id is passed along so a queued reply can return it to the
        // caller.
        return getAsyncInspectResponse(asyncInspectResultsData, inspectRequestId);
      } else {
        return getUnexpectedErrorResponse(handleUnexpectedResponseCode(envId, exportZipId , responseCode));
      }
    } catch (EnvironmentTimeoutException e) {
      return getUnexpectedErrorResponse(handleEnvironmentTimeoutException(e));
    } catch (EnvironmentException | IOException e) {
      return getUnexpectedErrorResponse(handleConnectionError(e));
    } catch (Exception e) {
      return getUnexpectedErrorResponse(error(e.toString()));
    }
  }

  /**
   * Maps the remote status to a value: COMPLETED parses the carried JSON results, QUEUED returns
   * the in-progress dictionary, FAILED returns the error marker dictionary. Any other status,
   * including null, since the checks use ==, returns the unexpected-status error.
   */
  private Value getAsyncInspectResponse(AsyncInspectResultsData asyncInspectResultsData, String inspectRequestId) {
    AsyncInspectResultsData.InspectionRequestStatus responseStatus = asyncInspectResultsData.getStatus();
    if (responseStatus == COMPLETED) {
      return remoteInspectResultsToValue(asyncInspectResultsData.getJsonInspectResults());
    } else if (responseStatus == QUEUED) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("The inspection request was queued in the remote connected environment with the id - {} at {}", inspectRequestId, asyncInspectResultsData.getJsonInspectResults());
      }
      return getInProgressAsyncResponse(inspectRequestId);
    } else if (responseStatus == FAILED) {
      LOG.error("The inspection request failed in the remote connected environment with the id - {} with the error: {}", inspectRequestId, asyncInspectResultsData.getJsonInspectResults());
      return getErroredAsyncResponse();
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Unexpected Error: inspectUUid - {}, jsonInspectResults - {}, requestStatus - {}"
            , asyncInspectResultsData.getInspectUuid(), asyncInspectResultsData.getJsonInspectResults(), asyncInspectResultsData.getStatus());
      }
      return getUnexpectedErrorResponse(error(ASYNC_INSPECT_UNEXPECTED_STATUS));
    }
  }

  private Value remoteInspectResultsToValue(String inspectResponse) {
    TypedValue typedValueResponse = fromJson(inspectResponse, typeService);
    return DeploymentUtil.adjustTypeInInspectResults(API.typedValueToValue(typedValueResponse), inspectMissingRefResultTransformers);
  }

  private Value getInProgressAsyncResponse(String inspectRequestId) {
    // Produces e.g. {inspectRunningResult: "ASYNC_INSPECT_IN_PROGRESS", inspectResultId:
    // <generated id>}.
    return FluentDictionary.create()
        .put(INSPECT_RESULT_KEY, STRING.valueOf(ASYNC_INSPECT_PROGRESS_STATUS))
        .put("inspectResultId", STRING.valueOf(inspectRequestId))
        .toValue();
  }

  /**
   * Unlike the in-progress dictionary, this carries no request id; the remote failure detail is
   * only logged.
   */
  private Value getErroredAsyncResponse() {
    return FluentDictionary.create()
        .put(INSPECT_RESULT_KEY, STRING.valueOf(ASYNC_THREAD_ERROR_TEXT))
        .toValue();
  }

  /**
   * Expects a JSON error string, as built by error().
   */
  private Value getUnexpectedErrorResponse(String errorMessage) {
    TypedValue errorTypedValueResponse = fromJson(errorMessage, typeService);
    return API.typedValueToValue(errorTypedValueResponse);
  }

  /**
   * The response code and document id are logged but not returned; callers receive only the
   * generic message.
   */
  private String handleUnexpectedResponseCode(Long envId, Long exportZipId, int responseCode) {
    LOG.error("Patch inspection failed on the connected environment with id: {} for document id: {} with response code: {}",
        envId, exportZipId, responseCode);
    return error("Error in compare application operation");
  }

  private String handleEnvironmentTimeoutException(EnvironmentTimeoutException e) {
    ProductMetricsAggregatedDataCollector.recordData(TIMEOUT_RECEIVED_METRIC_KEY);
    LOG.error(TIMEOUT_ERROR_TEXT, e);
    return error(TIMEOUT_ERROR_SENTINEL);
  }

  private String handleConnectionError(Exception e) {
    LOG.error("The specified environment is not available", e);
    return error("The specified environment is not available");
  }

  /**
   * Downloads the current version of the export document, streams it as an application/zip body to
   * the handler chosen by getInspectHandlerId, and returns the reply body decoded as UTF-8. Every
   * handled failure returns an error JSON string instead, so the caller cannot tell results from
   * errors by type.
   */
  String makeInspectRequest(Long envId, List<String> envFeatures, Long docId, boolean shouldSaveZip) {
    Document exportDocument = null;
    InputStream exportStream = null;
    ExtendedContentService contentService = legacyServiceProvider.getExtendedContentService();
    try {
      try {
        Document[] exportDocuments = contentService
            .download(docId, VERSION_CURRENT, FALSE);
        // Only the first document of the download result is used.
        exportDocument = exportDocuments[0];
      } catch (Exception e) {
        LOG.error("Failed to download the patch zip document from the Content engine.", e);
        // This early return still runs the finally block; exportDocument is still null, so nothing
        // is deleted.
        return error("Error in compare application operation");
      }
      exportStream = exportDocument.getInputStream();
      final HttpEntity httpEntity = new InputStreamEntity(
          exportStream, ContentType.create("application/zip"));

      HttpResponse response = connectedEnvironmentsService.makeFeatureRequestWithMaximumTimeout(envId, getInspectHandlerId(envFeatures), httpEntity);
      HttpEntity returnEntity = response.getEntity();
      int responseCode = response.getStatusLine().getStatusCode();
      if (responseCode == HttpStatus.SC_OK) {
        // try-with-resources closes the response content stream once it has been read into a
        // string.
        try (InputStream resultStream = returnEntity.getContent()) {
          return IOUtils.toString(resultStream, StandardCharsets.UTF_8);
        }
      } else {
        return handleUnexpectedResponseCode(envId, docId, responseCode);
      }
    } catch (EnvironmentTimeoutException e) {
      return handleEnvironmentTimeoutException(e);
    } catch (EnvironmentException | IOException | AppianStorageException e) {
      return handleConnectionError(e);
    } finally {
      // The upload stream is closed whether the request succeeded, failed or was never sent.
      IOUtils.closeQuietly(exportStream);
      // The export zip is deleted only when the caller did not ask to keep it, it was downloaded,
      // and its size is above zero; a zero-size document is left in place.
      if (!shouldSaveZip && exportDocument != null && exportDocument.getSize() > 0) {
        cleanUpDocument(exportDocument, contentService);
      }
    }
  }

  /**
   * Deletion failures are swallowed: the storage path is logged at warn, and if looking up that
   * path also fails, nothing is logged.
   */
  private static void cleanUpDocument(Document exportDocument, ExtendedContentService contentService){
    try {
      contentService.delete(exportDocument.getId(), false);
    } catch (Exception e) {
      try {
        LOG.warn("The file could not be deleted when making inspect request: {}", contentService.getDocumentStoragePath(exportDocument.getId()));
      }catch (InvalidContentException ne){}
    }
  }

  /**
   * Prefers the current inspect handler when the target advertises it and otherwise falls back to
   * the legacy handler id.
   */
  private String getInspectHandlerId(List<String> envFeatures) {
    //If the feature is there, then use the handler id, if not, then use the legacy inspect
    if (envFeatures.contains(DeploymentHandlerType.INSPECT_HANDLER_ID.getHandlerId())) {
      return DeploymentHandlerType.INSPECT_HANDLER_ID.getHandlerId();
    } else {
      return DeploymentHandlerType.LEGACY_INSPECT_HANDLER_ID.getHandlerId();
    }
  }

  /**
   * runInspect checks this after the newer async check, so a target that advertises both features
   * uses the newer handler.
   */
  private boolean isLegacyAsyncInspectEnabledOnTarget(List<String> envFeatures) {
    return envFeatures.contains(DeploymentHandlerType.LEGACY_ASYNC_INSPECT_HANDLER_ID.getHandlerId());

  }

  private boolean isAsyncEnabledOnTarget(List<String> envFeatures) {
    return envFeatures.contains(DeploymentHandlerType.ASYNC_INSPECT_HANDLER_ID.getHandlerId());
  }
}
