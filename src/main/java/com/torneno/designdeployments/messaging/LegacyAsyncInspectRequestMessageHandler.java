/*
 * Serializes and deserializes async inspect requests as transit MessagePack bytes, overriding the
 * parent's request-side methods and reusing its inherited marshaller field. The sending side calls
 * createHttpRequest, whose bytes are encoded for the given connected environment. The receiving
 * side calls processHttpRequest on the incoming servlet request to read the same message type
 * back.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;

import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Async inspect request handler registered under the legacy handler id. Requests are marshalled with the
 * transit version of the connected environment.
 */

public class LegacyAsyncInspectRequestMessageHandler extends AsyncInspectRequestMessageHandler {
  public LegacyAsyncInspectRequestMessageHandler(DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    // Registers under the legacy handler id; the second constructor keeps the same encoding but
    // lets the caller choose the id.
    super(DeploymentHandlerType.LEGACY_ASYNC_INSPECT_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
  }

  public LegacyAsyncInspectRequestMessageHandler(String alternativeHandlerId, DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    super(alternativeHandlerId, deploymentVersionedTransitMarshaller);
  }

  @Override
  public HttpEntity createHttpRequest(AsyncInspectRequestData asyncInspectRequestData, long connectedEnvironmentId) throws Exception {
    // Both directions use REQUEST_ASYNC_INSPECT_RESULTS, so changing the type here means changing
    // it in processHttpRequest too.
    byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.REQUEST_ASYNC_INSPECT_RESULTS, asyncInspectRequestData, connectedEnvironmentId);
    ByteArrayEntity byteArrayEntity = new ByteArrayEntity(bytes);
    byteArrayEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    return byteArrayEntity;
  }

  @Override
  public AsyncInspectRequestData processHttpRequest(HttpServletRequest httpRequest) throws Exception {
    // try-with-resources closes the request stream even when unmarshalling throws, and the failure
    // then propagates to the caller.
    try (InputStream requestStream = httpRequest.getInputStream()) {
      return (AsyncInspectRequestData) deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.REQUEST_ASYNC_INSPECT_RESULTS, requestStream);
    }
  }
}
