/*
 * Sends a list of strings (user UUIDs, by the handler's naming) to a connected environment and
 * reads back a list of display-name strings. Both directions use Transit MessagePack under the
 * USER_DISPLAY_NAME message type. On the calling side, createHttpRequest builds the body and
 * processHttpResponse decodes the reply. On the serving side, processHttpRequest decodes the
 * incoming body and updateHttpResponse writes the answer. Both sides must name the same message
 * type for the bytes to round-trip.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;

public class DeploymentUserUuidToDisplayNameMessageHandler extends DeploymentMessageHandler<List<String>, List<String>> {

  public DeploymentUserUuidToDisplayNameMessageHandler(DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    // Registers under the UUID_TO_DISPLAY_NAME_HANDLER_ID handler id and keeps the marshaller in
    // the base class, where every method here reaches it.
    super(DeploymentHandlerType.UUID_TO_DISPLAY_NAME_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
  }

  @Override
  public HttpEntity createHttpRequest(List<String> input, long connectedEnvironmentId) {
    // Encodes the list for the given connected environment and wraps the bytes as the outgoing
    // request body.
    ByteArrayEntity userUuidHttpEntity = new ByteArrayEntity(deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.USER_DISPLAY_NAME, input, connectedEnvironmentId));
    userUuidHttpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    return userUuidHttpEntity;
  }

  @Override
  public List<String> processHttpRequest(HttpServletRequest request) {
    // Try-with-resources closes the request stream even when decoding throws.
    try (InputStream requestStream = request.getInputStream()) {
      return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.USER_DISPLAY_NAME, requestStream);
    } catch (IOException e) {
      // Only an IOException is caught here, and it yields an empty list, so the serving side
      // carries on as if nothing was asked. Other exceptions still propagate.
      return Collections.emptyList();
    }
  }

  @Override
  public List<String> processHttpResponse(HttpResponse response) throws Exception {
    // Any status other than 200 falls through to an empty list, so a failed call looks the same to
    // the caller as an empty answer.
    if(response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
      HttpEntity returnEntity = response.getEntity();
      try (InputStream resultStream = returnEntity.getContent()) {
        return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.USER_DISPLAY_NAME, resultStream);
      }
    }
    return Collections.emptyList();
  }

  @Override
  public void updateHttpResponse(HttpServletResponse response, List<String> output, long connectedEnvironmentId) throws Exception {
    // Encodes with the same message type that processHttpResponse on the calling side decodes
    // with.
    byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.USER_DISPLAY_NAME, output, connectedEnvironmentId);
    ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
    // The servlet output stream is closed once the bytes are written.
    try(OutputStream outputStream = response.getOutputStream()) {
      httpEntity.writeTo(outputStream);
    }
    httpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    response.setStatus(HttpServletResponse.SC_OK);
  }
}
