/*
 * Sends a deployment status, a DeploymentEvent paired with a log id, from one environment to
 * another, and returns a DeploymentEvent as the reply. The request body is the
 * DeploymentStatusRequest marshalled under the STATUS_WITH_DETAILS message type, and
 * processHttpRequest decodes it with the same type. Both response directions reuse the base class
 * DeploymentEvent helpers. Sender and receiver stay compatible only while both use that same
 * message type constant.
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

public class DeploymentStatusMessageHandler extends DeploymentMessageHandler<DeploymentStatusRequest, DeploymentEvent> {

  private static final Logger LOG = LoggerFactory.getLogger(DeploymentStatusMessageHandler.class);

  public DeploymentStatusMessageHandler(final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    super(DeploymentHandlerType.STATUS_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
  }

  /**
   * The client side of this method converts a deployment and a target cE ID into a http request
   * @param request the deploymentStatusRequest to convert into the request
   * @param connectedEnvironmentId the id of the cE that this deploymentSatus is being deployed to
   * @return the http request that will be sent to the server side of deployments.
   */
  @Override
  public HttpEntity createHttpRequest(final DeploymentStatusRequest request, final long connectedEnvironmentId) {

    // DeploymentUpdateMessageHandler uses the same STATUS_WITH_DETAILS type for a bare
    // DeploymentEvent. The type alone therefore does not tell the two bodies apart; on receipt,
    // the receiving handler's cast decides.
    final byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.STATUS_WITH_DETAILS, request, connectedEnvironmentId);
    ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
    httpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());

    // The logged size is the size of the whole request body, event and log id together.
    LOG.info("The  deployment request [{}] (size={}) with the import results was created.", getHandlerId(),
            bytes.length);

    return httpEntity;
  }

  /** The server side of this method creates the status request from the expected http request
   * @param httpRequest the httpRequest to convert
   * @return the status request object from the given httpRequest
   */
  @Override
  public DeploymentStatusRequest processHttpRequest(HttpServletRequest httpRequest) throws Exception {
      // The log line reads the event's deployment name. A request that decodes without an event or
      // a deployment therefore throws NullPointerException here, after decoding has already
      // succeeded.
      DeploymentStatusRequest statusRequest = messageBytesToDeploymentStatusRequest(httpRequest);
      LOG.info("The deployment request [{}] with the deployment '{}' was received.", getHandlerId(), statusRequest
              .getDeploymentEvent().getDeployment().getName());
      return statusRequest;
  }

  @Override
  public void updateHttpResponse(HttpServletResponse httpResponse, DeploymentEvent deploymentFinishedEvent, long connectedEnvironmentId) throws Exception {
    // The reply carries only the event, not the log id that came with the request.
    updateHttpResponseWithDeploymentEventFields(httpResponse, deploymentFinishedEvent, connectedEnvironmentId);
  }

  @Override
  public DeploymentEvent processHttpResponse(final HttpResponse httpResponse) throws Exception {
    return processHttpResponseWithDeploymentEventFields(httpResponse);
  }

  /**
   * Reads the raw servlet body, not a multipart part, and closes it afterwards. A body that
   * decodes to some other type fails the cast with ClassCastException.
   */
  private DeploymentStatusRequest messageBytesToDeploymentStatusRequest(HttpServletRequest httpRequest) throws Exception {
    try (final InputStream resultStream = httpRequest.getInputStream()) {
      return (DeploymentStatusRequest) deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.STATUS_WITH_DETAILS, resultStream);
    }
  }

}
