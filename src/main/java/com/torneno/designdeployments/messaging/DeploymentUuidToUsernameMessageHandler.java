/*
 * Sends one string (a user UUID, by the handler's naming) to a connected environment and returns
 * the username as the single element of a String array. The payload is Transit MessagePack under
 * the USERNAME message type. createHttpRequest and processHttpResponse run on the caller.
 * processHttpRequest and updateHttpResponse run on the server. The one-element array is the result
 * shape both processHttpResponse and updateHttpResponse expect.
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

public class DeploymentUuidToUsernameMessageHandler extends DeploymentMessageHandler<String, String[]> {

  public DeploymentUuidToUsernameMessageHandler(DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    // Registers under UUID_TO_USER_NAME_HANDLER_ID, separate from the batch handler's id.
    super(DeploymentHandlerType.UUID_TO_USER_NAME_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
  }

  @Override
  public HttpEntity createHttpRequest(String input, long connectedEnvironmentId) {
    // Encodes the single input string for the given connected environment as the request body.
    ByteArrayEntity userUuidHttpEntity = new ByteArrayEntity(deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.USERNAME, input, connectedEnvironmentId));
    userUuidHttpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    return userUuidHttpEntity;
  }

  @Override
  public String processHttpRequest(HttpServletRequest request) {
    try (InputStream requestStream = request.getInputStream()) {
      return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.USERNAME, requestStream);
    } catch (IOException e) {
      // An IOException while reading the request returns null, so the server-side consumer must
      // handle a null UUID.
      return null;
    }
  }

  @Override
  public String[] processHttpResponse(HttpResponse response) throws Exception {
    // The result array always has length 1. For a non-200 reply, its element stays null rather
    // than the array being empty.
    String[] username = new String[1];
    if(response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
      HttpEntity returnEntity = response.getEntity();
      try (InputStream resultStream = returnEntity.getContent()) {
        // A 200 reply is decoded straight into the first slot.
        username[0] = deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.USERNAME, resultStream);
      }
    }
    return username;
  }

  @Override
  public void updateHttpResponse(HttpServletResponse response, String[] username, long connectedEnvironmentId) throws Exception {
    // Only element 0 is encoded. The array must have at least one element, or this throws
    // ArrayIndexOutOfBoundsException before anything is written.
    byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.USERNAME, username[0], connectedEnvironmentId);
    ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
    // Closes the servlet output stream after the bytes are written.
    try(OutputStream outputStream = response.getOutputStream()) {
      httpEntity.writeTo(outputStream);
    }
    httpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    response.setStatus(HttpServletResponse.SC_OK);
  }
}
