/*
 * Reports a deployment's progress as a single DeploymentEvent and gets a DeploymentEvent back. The
 * sending side marshals the event under the STATUS_WITH_DETAILS message type into a byte entity.
 * processHttpRequest reads the raw servlet body and decodes it with the same type. Both response
 * directions reuse the base class DeploymentEvent helpers, so this handler adds only the request
 * encoding and decoding.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.designdeployments.persistence.DeploymentEvent;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentUpdateMessageHandler extends DeploymentMessageHandler<DeploymentEvent, DeploymentEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(DeploymentUpdateMessageHandler.class);

    public DeploymentUpdateMessageHandler(final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
        super(DeploymentHandlerType.UPDATE_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
    }

    /**
     * The client side of this method converts a DeploymentEvent into a http request
     * @param deploymentEvent The deploymentEvent to report in the request
     * @param connectedEnvironmentId the id of the cE that this deploymentSatus is being deployed to
     * @return the http request that will be sent to the server side of deployments.
     */
    @Override
    public HttpEntity createHttpRequest(final DeploymentEvent deploymentEvent, final long connectedEnvironmentId) {

        // DeploymentStatusMessageHandler uses the same STATUS_WITH_DETAILS type for a
        // DeploymentStatusRequest, so the cast in messageBytesToDeploymentEvent is what tells the
        // two bodies apart on receipt.
        final byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.STATUS_WITH_DETAILS, deploymentEvent, connectedEnvironmentId);
        ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
        httpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());

        // The logged size covers the whole marshalled event.
        LOG.info("The  deployment request [{}] (size={}) with a status update was created.", getHandlerId(), bytes.length);

        return httpEntity;
    }

    /** The server side of this method parses the deploymentEvenet from the expected http request
     * @param httpRequest the httpRequest to convert
     * @return the DeploymentEvent included in that request
     * @throws Exception if it can't parse the request to a deploymentEvent this will throw
     */
    @Override
    public DeploymentEvent processHttpRequest(HttpServletRequest httpRequest) throws Exception {

        DeploymentEvent deploymentEvent = messageBytesToDeploymentEvent(httpRequest);

        // Only the handler id is logged; nothing is read from the decoded event.
        LOG.info("The deployment request [{}] with a status update was received.", getHandlerId());

        return deploymentEvent;
    }

    @Override
    public void updateHttpResponse(HttpServletResponse httpResponse, DeploymentEvent deploymentEvent, long connectedEnvironmentId) throws Exception {
      // Delegates to the shared base class helper, the same reply format used by the request and
      // status handlers.
      updateHttpResponseWithDeploymentEventFields(httpResponse, deploymentEvent, connectedEnvironmentId);
    }

    @Override
    public DeploymentEvent processHttpResponse(final HttpResponse httpResponse) throws Exception {
        // Reads the reply with the base class helper that matches updateHttpResponse on the
        // receiving side.
        return processHttpResponseWithDeploymentEventFields(httpResponse);
    }

    /**
     * Reads the whole raw servlet body, not a multipart part, and closes it afterwards. A body
     * holding another type, such as a DeploymentStatusRequest, fails the cast with
     * ClassCastException.
     */
    private DeploymentEvent messageBytesToDeploymentEvent(HttpServletRequest httpRequest) throws Exception {
        try (final InputStream resultStream = httpRequest.getInputStream()) {
            return (DeploymentEvent) deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.STATUS_WITH_DETAILS, resultStream);
        }
    }


}
