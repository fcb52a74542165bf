/*
 * Sends a list of strings (deployment UUIDs, by the handler's naming) to a connected environment
 * and reads back a list of Deployment.Status values. The payload is Transit MessagePack under the
 * USER_FRIENDLY_STATUS message type. createHttpRequest and processHttpResponse run on the calling
 * side. processHttpRequest and updateHttpResponse run on the serving side. The element type
 * changes between request and reply, so each side must decode with the matching generic type.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.designdeployments.persistence.Deployment;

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

public class DeploymentUuidToStatusMessageHandler extends DeploymentMessageHandler<List<String>, List<Deployment.Status>> {

  public DeploymentUuidToStatusMessageHandler(DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    // Registers under the UUID_TO_STATUS_HANDLER_ID handler id and hands the shared marshaller to
    // the base class.
    super(DeploymentHandlerType.UUID_TO_STATUS_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
  }

  @Override
  public HttpEntity createHttpRequest(List<String> input, long connectedEnvironmentId) {
    // Encodes the UUID list for the given connected environment and sends it as a byte-array body.
    ByteArrayEntity deploymentUuidHttpEntity = new ByteArrayEntity(deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.USER_FRIENDLY_STATUS,
      input, connectedEnvironmentId));
    deploymentUuidHttpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    return deploymentUuidHttpEntity;
  }

  @Override
  public List<String> processHttpRequest(HttpServletRequest request) {
    // Try-with-resources closes the request stream whether decoding succeeds or throws.
    try (InputStream requestStream = request.getInputStream()) {
      return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.USER_FRIENDLY_STATUS, requestStream);
    } catch (IOException e) {
      // An IOException returns null rather than an empty list, so whatever consumes the decoded
      // request must handle null.
      return null;
    }
  }

  @Override
  public List<Deployment.Status> processHttpResponse(HttpResponse response) throws Exception {
    // Only a 200 reply is decoded. Any other status gives an empty status list.
    if (response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
      HttpEntity returnEntity = response.getEntity();
      try (InputStream resultStream = returnEntity.getContent()) {
        return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.USER_FRIENDLY_STATUS, resultStream);
      }
    }
    return Collections.emptyList();
  }

  @Override
  public void updateHttpResponse(HttpServletResponse response, List<Deployment.Status> statuses, long connectedEnvironmentId) throws Exception {
    // Encodes the status list under USER_FRIENDLY_STATUS so the caller's processHttpResponse can
    // decode it as Deployment.Status values.
    byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.USER_FRIENDLY_STATUS, statuses, connectedEnvironmentId);
    ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
    response.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    // Writing inside try-with-resources closes the response stream after the bytes go out.
    try(OutputStream outputStream = response.getOutputStream()) {
      httpEntity.writeTo(outputStream);
    }
    response.setStatus(HttpServletResponse.SC_OK);
  }
}
