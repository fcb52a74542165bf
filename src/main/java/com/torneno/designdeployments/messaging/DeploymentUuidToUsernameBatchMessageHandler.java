/*
 * Sends a batch of strings (user UUIDs, by the handler's naming) to a connected environment and
 * reads back a list of username strings. The payload is Transit MessagePack under the USERNAME
 * message type, the same type the single-value username handler uses with a plain String. The list
 * shape here and the single-string shape there both ride on USERNAME, so the handler id, not the
 * message type, tells them apart. Calling-side and serving-side methods pair up as in the other
 * message handlers.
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

public class DeploymentUuidToUsernameBatchMessageHandler extends DeploymentMessageHandler<List<String>, List<String>> {

  public DeploymentUuidToUsernameBatchMessageHandler(DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    // Registers under UUID_TO_USER_NAME_BATCH_HANDLER_ID, which keeps it distinct from the
    // single-username handler that shares the USERNAME message type.
    super(DeploymentHandlerType.UUID_TO_USER_NAME_BATCH_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
  }

  @Override
  public HttpEntity createHttpRequest(List<String> input, long connectedEnvironmentId) throws Exception {
    // Encodes the UUID list for the connected environment and wraps the bytes as the request body.
    ByteArrayEntity userUuidHttpEntity = new ByteArrayEntity(deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.USERNAME, input, connectedEnvironmentId));
    userUuidHttpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    return userUuidHttpEntity;
  }

  @Override
  public List<String> processHttpRequest(HttpServletRequest request) throws Exception {
    // Try-with-resources closes the request stream on both the normal and the failing path.
    try (InputStream requestStream = request.getInputStream()) {
      return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.USERNAME, requestStream);
    } catch (IOException e) {
      // An IOException gives an empty list, so the server replies with no usernames. Any other
      // exception is rethrown under the declared throws clause.
      return Collections.emptyList();
    }
  }

  @Override
  public List<String> processHttpResponse(HttpResponse response) throws Exception {
    // Only a 200 reply is decoded. Other statuses give an empty list.
    if(response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
      HttpEntity returnEntity = response.getEntity();
      try (InputStream resultStream = returnEntity.getContent()) {
        return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.USERNAME, resultStream);
      }
    }
    return Collections.emptyList();
  }

  @Override
  public void updateHttpResponse(HttpServletResponse response, List<String> usernames, long connectedEnvironmentId) throws Exception {
    // Encodes the username list with the same USERNAME message type the caller decodes with.
    byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.USERNAME, usernames, connectedEnvironmentId);
    ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
    // The output stream is closed once all encoded bytes are written.
    try(OutputStream outputStream = response.getOutputStream()) {
      httpEntity.writeTo(outputStream);
    }
    httpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    response.setStatus(HttpServletResponse.SC_OK);
  }
}
