/*
 * Sends and receives asynchronous inspect requests as multipart HTTP bodies, and returns their
 * results as single transit message bodies. On the sending side createHttpRequest marshals the
 * request metadata into a "data" part and, when the metadata names a package document, streams
 * that document as a "file" part; processHttpResponse later decodes the results. On the receiving
 * side processHttpRequest stores the uploaded package through the document manager and rewrites
 * the metadata to point at the new document, and updateHttpResponse writes the results back.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.core.CharsetConstants;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.messaging.transit.DeploymentFile;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.suiteapi.knowledge.Document;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncInspectRequestMessageHandler extends DeploymentMessageHandler<AsyncInspectRequestData, AsyncInspectResultsData> {
    private static final Logger LOG = LoggerFactory.getLogger(AsyncInspectRequestMessageHandler.class);
    /**
     * Null when built through the protected constructor; otherwise used to resolve outgoing
     * package documents and to store incoming ones.
     */
    private final DeploymentDocumentManager deploymentDocumentManager;

    /**
     * Multipart field names shared by both sides: createHttpRequest writes parts under them and
     * processHttpRequest dispatches on them.
     */
    private static final String INSPECT_MESSAGE_FILE_TAG = "file";
    private static final String INSPECT_MESSAGE_DATA_TAG = "data";

    public AsyncInspectRequestMessageHandler(
            DeploymentDocumentManager deploymentDocumentManager,
            DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
        super(DeploymentHandlerType.ASYNC_INSPECT_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
        this.deploymentDocumentManager = deploymentDocumentManager;
    }

    /**
     * For subclasses that register under another handler id; an instance built this way holds no
     * document manager.
     */
    protected AsyncInspectRequestMessageHandler(
            String alternativeHandlerId,
            DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
        super(alternativeHandlerId, deploymentVersionedTransitMarshaller);
        this.deploymentDocumentManager = null;
    }

    @Override
    public HttpEntity createHttpRequest(
            AsyncInspectRequestData asyncInspectRequestData,
            long connectedEnvironmentId) throws Exception {
        byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(
                DeploymentMessageType.REQUEST_ASYNC_INSPECT_MULTIPART_METADATA,
                asyncInspectRequestData,
                connectedEnvironmentId);

        // The package doc id is read only when an export zip is set, and a null id means no file
        // part is added.
        Long packageDocId = (asyncInspectRequestData.getExportZipFile() != null)
                ? asyncInspectRequestData.getExportZipFile().getDocId()
                : null;
        Document packageDoc = (packageDocId != null) ? deploymentDocumentManager.resolveDocument(packageDocId) : null;

        MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
        multipartEntityBuilder.setCharset(CharsetConstants.UTF8);
        multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The metadata part is always present and also uses the tag as its filename; its content
        // type marks it as a transit message pack.
        multipartEntityBuilder.addBinaryBody(INSPECT_MESSAGE_DATA_TAG,
                bytes,
                MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentType(),
                INSPECT_MESSAGE_DATA_TAG);

        if (packageDoc != null) {
            // The document's external filename travels as the part filename, which the receiver
            // splits into base name and extension.
            multipartEntityBuilder.addBinaryBody(INSPECT_MESSAGE_FILE_TAG,
                    packageDoc.getInputStream(),
                    MessageContentTypes.ZIP.getContentType(),
                    packageDoc.getExternalFilename());
        }

        // The logged size counts only the marshalled metadata, not the zip part.
        LOG.info("The inspection request [{}] (size={}) with the deployment package '{}' is created.",
                getHandlerId(),
                bytes.length,
                asyncInspectRequestData.getInspectRequestId());

        return multipartEntityBuilder.build();
    }

    @Override
    public AsyncInspectRequestData processHttpRequest(HttpServletRequest httpRequest) throws Exception {
        // Uses the streaming API, so each part must be read before the iterator advances to the
        // next one.
        ServletFileUpload upload = new ServletFileUpload();

        Optional<AsyncInspectRequestData> optionalInspectData = Optional.empty();
        Document packageDoc = null;

        FileItemIterator iter = upload.getItemIterator(httpRequest);
        // Parts may arrive in any order because the metadata is checked only after the loop; parts
        // with other field names are skipped.
        while (iter.hasNext()) {
            FileItemStream item = iter.next();
            String fieldName = item.getFieldName();

            if (INSPECT_MESSAGE_FILE_TAG.equals(fieldName)) {
                String fileName = item.getName();
                // For a part filename "pkg.zip" the extension is "zip" and the base name "pkg"; a
                // name with no dot gives an empty extension.
                String docExtension = FilenameUtils.getExtension(fileName);
                String docName = FilenameUtils.getBaseName(fileName);

                try (InputStream zipInputStream = item.openStream()) {
                    // Each file part creates a new document, and only the last one is kept for the
                    // request data.
                    packageDoc = createDocument(docName, docExtension, zipInputStream);
                }
            } else if (INSPECT_MESSAGE_DATA_TAG.equals(fieldName)) {
                try (InputStream dataInputStream = item.openStream()) {
                    // A repeated data part overwrites the metadata parsed from an earlier one.
                    optionalInspectData = Optional.of(deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(
                            DeploymentMessageType.REQUEST_ASYNC_INSPECT_MULTIPART_METADATA,
                            dataInputStream));
                }
            }
        }

        // Point the request data at the newly created package document before returning
        AsyncInspectRequestData inspectRequestData =
                optionalInspectData.orElseThrow(() -> new IOException("Couldn't parse inspect metadata from http request"));
        // The check runs only when the sender declared a package; a declared package with no file
        // part fails the whole request.
        if (inspectRequestData.getExportZipFile() != null) {
            if (packageDoc == null) {
                throw new IOException("Failed to retrieve expected file");
            }
            // Replaces the doc id the sender resolved on its own side with the id of the document
            // just created here.
            inspectRequestData = updateZipFileInData(inspectRequestData, packageDoc);
        }
        return inspectRequestData;
    }

    /**
     * Builds a new request rather than changing the old one, keeping the request id, icfDocumentId
     * and the sender's encrypted flag.
     */
    private AsyncInspectRequestData updateZipFileInData(AsyncInspectRequestData oldAsyncInspectData, Document packageDoc) {
        DeploymentFile deploymentFile = new DeploymentFile(packageDoc.getId(),
                oldAsyncInspectData.getExportZipFile().isEncrypted());
        return new AsyncInspectRequestData(
                oldAsyncInspectData.getInspectRequestId(),
                deploymentFile,
                oldAsyncInspectData.getIcfDocumentId());
    }

    /**
     * Package-visible, so it can be overridden within this package; the caller closes the input
     * stream after this returns.
     */
    Document createDocument(String docName, String docExtension, InputStream zipInputStream) throws Exception {
        return deploymentDocumentManager.createDocument(docName, docExtension, zipInputStream);
    }

    @Override
    public void updateHttpResponse(
            HttpServletResponse httpResponse,
            AsyncInspectResultsData asyncInspectResultsData,
            long connectedEnvironmentId) throws IOException {
        // Results are marshalled for the given connected environment id as a
        // PUSH_ASYNC_INSPECT_RESULTS message.
        byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(
                DeploymentMessageType.PUSH_ASYNC_INSPECT_RESULTS,
                asyncInspectResultsData,
                connectedEnvironmentId);
        ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
        // The content type is set on the response before the body is written and the stream is
        // closed.
        httpResponse.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
        try (OutputStream outputStream = httpResponse.getOutputStream()) {
            httpEntity.writeTo(outputStream);
        }
        httpResponse.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    public AsyncInspectResultsData processHttpResponse(HttpResponse httpResponse) throws IOException {
        // Only a 200 response is decoded; any other status yields null, so callers must handle a
        // missing result.
        if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
            HttpEntity returnEntity = httpResponse.getEntity();
            // The content stream is closed after decoding, even when unmarshalling throws.
            try (InputStream resultStream = returnEntity.getContent()) {
                return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(
                        DeploymentMessageType.PUSH_ASYNC_INSPECT_RESULTS,
                        resultStream);
            }
        } else {
            return null;
        }
    }
}
