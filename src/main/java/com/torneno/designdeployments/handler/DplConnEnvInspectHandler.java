/*
 * Runs the synchronous inspect for a connected environment. handleRequest streams the package zip
 * in the request body into a temporary document, and the three getInspectResults overloads chain
 * from stream to document id to import operation. callInspectReaction then runs the inspect
 * reaction as admin and renders the result as JSON. Each level catches failures and turns them
 * into an error JSON string through handleInspectFailure, so callers, including the async handler,
 * get a string either way. Temporary documents are deleted afterwards through the
 * cleanInspectDocument overloads.
 */
package com.torneno.designdeployments.handler;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.designdeployments.monitoring.AsyncInspectMetricsHelper;
import com.torneno.designdeployments.util.DeploymentUtil;
import com.torneno.designobjectdiffs.functions.application.DesignObjectDiffsConnEnvReturnJson;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.ImportOperation;
import com.torneno.object.action.InspectReaction;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.ContentUploadOutputStream;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.ConnectedEnvironmentDto;
import com.google.common.io.ByteStreams;

import io.prometheus.client.Histogram;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the synchronous inspect action for a connected environment
 *
 */
public class DplConnEnvInspectHandler implements ConnectedEnvironmentsHandler {

    private static final Logger LOG = LoggerFactory.getLogger(DplConnEnvInspectHandler.class);

    private final InspectReaction inspectReaction;
    private final LegacyServiceProvider legacyServiceProvider;
    private final TypeService typeService;
    /**
     * Not final because setDeploymentVersionedTransitHandlerMap can replace it after construction.
     */
    private DeploymentVersionedTransitMarshaller deploymentVersionedTransitHandlerMap;
    private final ImportFacade importFacade;

    public DplConnEnvInspectHandler(LegacyServiceProvider legacyServiceProvider, InspectReaction inspectReaction, TypeService typeService,
            DeploymentVersionedTransitMarshaller deploymentVersionedTransitHandlerMap, ImportFacade importFacade) {
        this.legacyServiceProvider = legacyServiceProvider;
        this.inspectReaction = inspectReaction;
        this.typeService = typeService;
        this.deploymentVersionedTransitHandlerMap = deploymentVersionedTransitHandlerMap;
        this.importFacade = importFacade;
    }

    @Override
    public String getBasePath() {
        return DeploymentHandlerType.INSPECT_HANDLER_ID.getHandlerId();
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public String[] getCapabilities() {
        return new String[] { DeploymentHandlerType.INSPECT_HANDLER_ID.getHandlerId() };
    }

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response, ConnectedEnvironmentAuthenticationContext authenticationContext) {
        ConnectedEnvironmentDto connectedEnvironment = authenticationContext.getConnectedEnvironment();
        Long remoteEnvironmentId = SpringSecurityContextHelper.runAsAdmin(connectedEnvironment::getId);
        try (OutputStream outputStream = response.getOutputStream()) {
            // Inspect failures come back from here as error JSON and are written with status 200;
            // the catch below covers errors in getting or writing the streams.
            String returnDictionary = getInspectResults(request.getInputStream(), remoteEnvironmentId);
            IOUtils.write(returnDictionary, outputStream, StandardCharsets.UTF_8);
            response.setStatus(HttpServletResponse.SC_OK);
        } catch (Exception e) {
            LOG.error("CE Inspect handler failed while streaming inspect results back to the client.", e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Uploads the package zip to a temporary document, runs an inspect call on it and returns the inspect json.
     *
     * @return JSON representation of the inspect dictionary
     */
    public String getInspectResults(InputStream zipInputStream, Long remoteEnvironmentId) {
        return SpringSecurityContextHelper.runAsAdmin(() -> {
            // -1 marks that nothing has been uploaded yet, so the finally block skips the delete
            // if setup fails before the upload.
            Long docId = -1L;
            String documentName = null;
            ContentService contentService = null;

            try {
                contentService = legacyServiceProvider.getContentService();
                Long ixFolderId = contentService.getIdByUuid("SYSTEM_FOLDER_IX");
                StringBuilder stringBuilder = new StringBuilder();
                // random(5, false, true) draws digits only, giving names such as
                // "TempExportDoc_40217".
                stringBuilder.append("TempExportDoc_")
                        .append(RandomStringUtils.random(5, false, true));
                documentName = stringBuilder.toString();
                Document document = new Document(ixFolderId, documentName, "zip");
                try (ContentUploadOutputStream contentUploadOutputStream = contentService.uploadDocument(document, ContentConstants.UNIQUE_FOR_ALL)) {
                    // The id is taken from the upload approval before the bytes are copied, so the
                    // finally block can still delete the document if the copy fails partway.
                    docId = contentUploadOutputStream.getApproval().getId()[0];
                    ByteStreams.copy(zipInputStream, contentUploadOutputStream);
                }
                // The current version is re-read only after the upload stream has closed; no
                // external properties document applies to a streamed package, hence the null.
                document = (Document) contentService.getVersion(docId, Content.VERSION_CURRENT);
                return getInspectResults(document.getId(), remoteEnvironmentId, null);
            } catch (Exception e) {
                return handleInspectFailure(e);
            } finally {
                // Runs after success and after failure alike, so the temporary zip never outlives
                // the request.
                cleanInspectDocument(docId, documentName, contentService);
            }
        });
    }

    /**
     * Runs an inspect call and returns the inspect json.
     *
     * @param packageDocId the document id of the package zip file
     * @return JSON representation of the inspect dictionary
     */
    public String getInspectResults(Long packageDocId, Long remoteEnvironmentId, Long externalPropertiesDocId) {
        try {
            // A package that fails creation or validation is reported as error JSON rather than
            // thrown.
            ImportOperation importOperation = importFacade.createAndValidateImportOperation(packageDocId, null, null, Collections.emptySet());
            return getInspectResults(importOperation, remoteEnvironmentId, externalPropertiesDocId);
        } catch (Exception e) {
            return handleInspectFailure(e);
        }
    }

    /**
     * Entry point used with an already built operation, such as by the async handler; inspect
     * exceptions never escape, they become error JSON.
     */
    public String getInspectResults(ImportOperation importOperation, Long remoteEnvironmentId, Long externalPropertiesDocId) {
        return SpringSecurityContextHelper.runAsAdmin(() -> {
            try {
                return callInspectReaction(importOperation, remoteEnvironmentId, externalPropertiesDocId);
            } catch (Exception e) {
                return handleInspectFailure(e);
            }
        });
    }

    /**
     * Either id may be null; the helper skips null ids, so callers can pass only the documents
     * they have.
     */
    protected void cleanInspectDocuments(Long packageDocId, Long propertiesDocId) {
        ContentService contentService = legacyServiceProvider.getContentService();
        cleanInspectDocument(packageDocId, contentService);
        cleanInspectDocument(propertiesDocId, contentService);
    }

    /**
     * The name is fetched only for the warning logged on a failed delete; if the lookup fails, the
     * delete is still attempted with a null name.
     */
    private void cleanInspectDocument(Long docId, ContentService contentService) {
        if (docId == null) {
            return;
        }
        String documentName = null;
        try {
            documentName = contentService.getVersion(docId, ContentConstants.VERSION_CURRENT).getName();
        } catch (InvalidContentException | InvalidVersionException | PrivilegeException e) {
            LOG.warn("Unable to retrieve inspect zip document's name");
        }
        cleanInspectDocument(docId, documentName, contentService);
    }

    private void cleanInspectDocument(Long docId, String documentName, ContentService contentService) {
        try {
            // contentService is null when getting the service failed, and -1 means no document was
            // created.
            if (contentService != null && docId != -1) {
                contentService.delete(docId, false);
            }
        } catch (Exception e) {
            // Delete errors are only logged, so cleanup cannot replace the inspect result or the
            // error JSON already being returned.
            LOG.warn(String.format("CE handler failed to delete temporary zip document: %s.zip", documentName), e);
        }
    }

    protected String handleInspectFailure(Exception e) {
        LOG.error("CE Inspect handler failed", e);
        // ExceptionUtils.getMessage prefixes the short class name, e.g. "CE Inspect handler
        // failed: IllegalStateException: bad zip".
        String errorText = "CE Inspect handler failed: " + ExceptionUtils.getMessage(e);
        return DesignObjectDiffsConnEnvReturnJson.error(errorText);
    }

    private String callInspectReaction(ImportOperation importOperation, Long remoteEnvironmentId, Long externalPropertiesDocId) {
        // The remote environment's protocol version decides below whether primary errors are
        // included.
        int connectedEnvVersionId = (int) deploymentVersionedTransitHandlerMap.resolveConnectedEnvVersionId(remoteEnvironmentId);

        // The timer spans both the inspect and the JSON conversion, and is observed in finally so
        // failed inspects are recorded too.
        Histogram.Timer inspectTimer = AsyncInspectMetricsHelper.asyncInspectHistogram.startTimer();
        try {
            Value packageDocId = Type.INTEGER.valueOf(importOperation.getPackageDoc().getId().intValue());
            // Only the first argument (the package document id) and the sixth (the primary-error
            // flag) vary per call; the other positions are fixed.
            Value<Dictionary> inspectResults = inspectReaction
                    .runInspectWithMetrics(importOperation, new Value[] { packageDocId, Type.NULL.nullValue(), Type.NULL.nullValue(), Value.TRUE,
                            Value.TRUE, showPrimaryErrors(connectedEnvVersionId) , Value.FALSE });
            return DeploymentUtil.convertInspectionResultsToJson(typeService, inspectResults, externalPropertiesDocId);
        } finally {
            inspectTimer.observeDuration();
        }
    }

    /**
     * Primary errors are not shown to connected environments on version 1.
     */
    private Value<Integer> showPrimaryErrors(int connectedEnvVersionId) {
        // Version 1 yields FALSE; any other version, e.g. 2, yields TRUE.
        return (connectedEnvVersionId == 1) ? Value.FALSE : Value.TRUE;
    }

    public void setDeploymentVersionedTransitHandlerMap(DeploymentVersionedTransitMarshaller deploymentVersionedTransitHandlerMap) {
        this.deploymentVersionedTransitHandlerMap = deploymentVersionedTransitHandlerMap;
    }
}
