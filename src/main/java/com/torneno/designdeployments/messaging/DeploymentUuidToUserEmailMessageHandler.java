/*
 * Sends a list of strings (user UUIDs, by the handler's naming) to a connected environment and
 * returns a list of email strings. Both directions use Transit MessagePack under the USER_EMAILS
 * message type. On the caller, createHttpRequest encodes the UUIDs and processHttpResponse decodes
 * the emails. On the server, processHttpRequest decodes the UUIDs and updateHttpResponse encodes
 * the emails. The same message type on both ends keeps the encoding and decoding in step.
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

public class DeploymentUuidToUserEmailMessageHandler extends DeploymentMessageHandler<List<String>, List<String>> {

  public DeploymentUuidToUserEmailMessageHandler(DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    // Registers under the UUID_TO_USER_EMAIL_HANDLER_ID handler id with the marshaller every
    // method relies on.
    super(DeploymentHandlerType.UUID_TO_USER_EMAIL_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
  }

  @Override
  public HttpEntity createHttpRequest(List<String> input, long connectedEnvironmentId) {
    // Encodes the input for the target connected environment and wraps the result as a byte-array
    // request entity.
    ByteArrayEntity userUuidHttpEntity = new ByteArrayEntity(deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.USER_EMAILS,
      input, connectedEnvironmentId));
    userUuidHttpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    return userUuidHttpEntity;
  }

  @Override
  public List<String> processHttpRequest(HttpServletRequest request) {
    // The request stream is closed by try-with-resources whether or not decoding succeeds.
    try (InputStream requestStream = request.getInputStream()) {
      return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.USER_EMAILS, requestStream);
    } catch (IOException e) {
      // A read failure returns an empty list, so the server answers with no emails instead of
      // failing. Non-IO exceptions still propagate.
      return Collections.emptyList();
    }
  }

  @Override
  public List<String> processHttpResponse(HttpResponse response) throws Exception {
    // Non-200 replies produce an empty list, so callers get no emails without an error.
    if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
      HttpEntity returnEntity = response.getEntity();
      try (InputStream resultStream = returnEntity.getContent()) {
        return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.USER_EMAILS, resultStream);
      }
    }
    return Collections.emptyList();
  }

  @Override
  public void updateHttpResponse(HttpServletResponse response, List<String> userEmails, long connectedEnvironmentId) throws Exception {
    // Encodes the email list with the connected environment id, under the message type the caller
    // decodes with.
    byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.USER_EMAILS, userEmails, connectedEnvironmentId);
    ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
    // Closes the servlet output stream once the encoded bytes are written.
    try(OutputStream outputStream = response.getOutputStream()) {
      httpEntity.writeTo(outputStream);
    }
    httpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    response.setStatus(HttpServletResponse.SC_OK);
  }
}
