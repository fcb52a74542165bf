/*
 * Carries one boolean trust answer between environments, encoded by the versioned Transit
 * marshaller under the TRUST message type. createHttpRequest wraps the flag's current value in a
 * byte entity. updateHttpResponse writes the receiving side's answer with status 200.
 * processHttpResponse decodes that reply into a new AtomicBoolean. The AtomicBoolean is only a
 * holder: each method reads it once or builds a fresh one, so no state is shared between calls.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;

/**
 * A message handler that can convert saying the given connected environment id is trusted.
 */
public class DeploymentTrustCheckMessageHandler extends DeploymentMessageHandler<AtomicBoolean,AtomicBoolean> {


  public DeploymentTrustCheckMessageHandler(final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    // The handler id passed to the base class marks this message kind. The marshaller goes into
    // the inherited field that every method below uses.
    super(DeploymentHandlerType.ARE_DEPLOYMENTS_TRUSTED_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
  }

  /**
   * The client side of this method converts a deployment and a target cE ID into a http request
   * @param deploymentData the deploymentData to convert into the request
   * @param connectedEnvironmentId the id of the cE that this deployment is being deployed to
   * @return the http request that will be sent to the server side of deployments.
   */
  @Override
  public HttpEntity createHttpRequest(final AtomicBoolean deploymentData, long connectedEnvironmentId) {

      // Only the boolean value is marshalled, together with the connected environment id handed to
      // the marshaller.
      final ByteArrayEntity trustHttpEntity = new ByteArrayEntity(deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.TRUST, deploymentData.get(), connectedEnvironmentId));
      trustHttpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());

      return trustHttpEntity;
  }


  @Override
  public AtomicBoolean processHttpRequest(HttpServletRequest httpRequest) {
      return null;
  }
  @Override
  public AtomicBoolean processHttpResponse(final HttpResponse httpResponse) throws Exception {
    // Starts as false, so a non-200 status or a reply with no body reads as untrusted instead of
    // raising an error.
    AtomicBoolean trustMessage = new AtomicBoolean(false);
    if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
      final HttpEntity returnEntity = httpResponse.getEntity();

      if (returnEntity != null) {
          // The try-with-resources closes the body stream even when decoding throws.
          try (final InputStream resultStream = returnEntity.getContent()) {
            // Decoded with the same TRUST type that updateHttpResponse encodes with. Any decoded
            // value that is not a Boolean fails the cast.
            final Boolean result = (Boolean) deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.TRUST, resultStream);
            trustMessage.set(result);
          }
      }
    }
    return trustMessage;
  }
  @Override
  public void updateHttpResponse(HttpServletResponse httpResponse, AtomicBoolean isTrustedFlag, long connectedEnvironmentId) throws Exception {
    // The bytes are built in full before anything is written, so a marshalling failure leaves the
    // servlet response untouched.
    final byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.TRUST, isTrustedFlag.get(), connectedEnvironmentId);

    final ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
    // The try-with-resources closes the servlet output stream once the bytes are written.
    try (OutputStream outputStream = httpResponse.getOutputStream()) {
      httpEntity.writeTo(outputStream);
    }
    httpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    httpResponse.setStatus(HttpServletResponse.SC_OK);
  }
}
