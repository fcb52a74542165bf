/*
 * Carries async inspect results between this server and a connected environment over HTTP,
 * encoding both directions through the shared versioned Transit marshaller under the
 * PUSH_ASYNC_INSPECT_RESULTS message type. The sending side builds the request body with
 * createHttpRequest and turns the reply into an acknowledgement with processHttpResponse. The
 * receiving side decodes the body with processHttpRequest and writes its acknowledgement back with
 * updateHttpResponse. Outgoing bodies use the write handlers chosen for the target environment's
 * version, while incoming bodies are decoded with every read handler registered for the message
 * type.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushAsyncInspectResultsMessageHandler extends DeploymentMessageHandler<AsyncInspectResultsData, AsyncInspectResultsAcknowledgement> {

    private static final Logger LOG = LoggerFactory.getLogger(PushAsyncInspectResultsMessageHandler.class);

    /**
     * Shared fallback returned when the reply cannot become a real acknowledgement: a non-200
     * status, no body, or a body that fails with an IOException; being static final, callers get
     * the same instance each time.
     */
    private static final AsyncInspectResultsAcknowledgement UNKNOWN_ACKNOWLEDGEMENT = new AsyncInspectResultsAcknowledgement(
        "UNKNOWN", AsyncInspectResultsAcknowledgement.AsyncInspectStatus.NOT_FOUND
    );

    /**
     * Registers under the push-async-inspect handler ID; the methods below reach the marshaller
     * through the inherited deploymentVersionedTransitMarshaller field.
     */
    public PushAsyncInspectResultsMessageHandler(DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
        super(
            DeploymentHandlerType.PUSH_ASYNC_INSPECT_RESULTS_HANDLER_ID.getHandlerId(),
            deploymentVersionedTransitMarshaller
        );
    }

    @Override
    public HttpEntity createHttpRequest(AsyncInspectResultsData asyncInspectResultsData, long connectedEnvironmentId) {
        // The connected environment ID decides which versioned write handlers encode the data, so
        // the body is built in the format resolved for that environment.
        ByteArrayEntity byteArrayEntity = new ByteArrayEntity(
            deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(
                DeploymentMessageType.PUSH_ASYNC_INSPECT_RESULTS,
                asyncInspectResultsData,
                connectedEnvironmentId
            )
        );
        byteArrayEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
        return byteArrayEntity;
    }

    @Override
    public AsyncInspectResultsData processHttpRequest(HttpServletRequest httpRequest) throws IOException {
        // try-with-resources closes the request stream once decoding ends, even when the
        // marshaller throws.
        try (InputStream requestStream = httpRequest.getInputStream()) {
            return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(
                DeploymentMessageType.PUSH_ASYNC_INSPECT_RESULTS,
                requestStream
            );
        }
    }

    @Override
    public void updateHttpResponse(
        HttpServletResponse httpResponse,
        AsyncInspectResultsAcknowledgement acknowledgedResults,
        long connectedEnvironmentId
    ) throws IOException {
        // The acknowledgement is encoded for the caller's environment version, then copied into
        // the servlet output stream, which is closed after the write.
        ByteArrayEntity byteArrayEntity = new ByteArrayEntity(
            deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(
                DeploymentMessageType.PUSH_ASYNC_INSPECT_RESULTS,
                acknowledgedResults,
                connectedEnvironmentId
            )
        );
        byteArrayEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
        try (OutputStream outputStream = httpResponse.getOutputStream()) {
            byteArrayEntity.writeTo(outputStream);
        }
        byteArrayEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
        httpResponse.setStatus(HttpServletResponse.SC_OK);
    }

    @Override
    public AsyncInspectResultsAcknowledgement processHttpResponse(HttpResponse httpResponse) {
        // Any status other than 200 yields the unknown acknowledgement without touching the body.
        if (httpResponse.getStatusLine().getStatusCode() != 200) {
            return UNKNOWN_ACKNOWLEDGEMENT;
        }

        HttpEntity returnEntity = httpResponse.getEntity();
        if (returnEntity == null) {
            return UNKNOWN_ACKNOWLEDGEMENT;
        }

        // Only IOException is caught, so a failure to open or close the stream is logged and
        // mapped to the unknown acknowledgement, while other exceptions from the marshaller
        // propagate to the caller.
        try (InputStream resultStream = returnEntity.getContent()) {
            return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(
                DeploymentMessageType.PUSH_ASYNC_INSPECT_RESULTS,
                resultStream
            );
        } catch (IOException e) {
            // if the response can't be read, fall back to the unknown acknowledgement
            LOG.error(
                "Failed to process http response for a PushAsyncInspectResults, async inspect results acknowledgement is therefore unknown."
            );
            return UNKNOWN_ACKNOWLEDGEMENT;
        }
    }
}
