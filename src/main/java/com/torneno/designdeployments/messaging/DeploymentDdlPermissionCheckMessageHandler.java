/*
 * Carries one boolean, whether DDLs are permitted, between environments as a DDLS_PERMITTED
 * transit message, using AtomicBoolean for both the request and the reply payload. The sender
 * builds the request with createHttpRequest and reads the answer with processHttpResponse, while
 * the receiver writes its answer through updateHttpResponse.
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

public class DeploymentDdlPermissionCheckMessageHandler extends DeploymentMessageHandler<AtomicBoolean, AtomicBoolean> {
  public DeploymentDdlPermissionCheckMessageHandler(DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    super(DeploymentHandlerType.ARE_DDLS_PERMITTED_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
  }

  @Override
  public HttpEntity createHttpRequest(AtomicBoolean deploymentData, long connectedEnvironmentId) {
    // The flag's current value is marshalled for the target connected environment id, and the
    // entity is marked as a transit message pack.
    ByteArrayEntity ddlsPermittedHttpEntity = new ByteArrayEntity(
        deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(
            DeploymentMessageType.DDLS_PERMITTED,
            deploymentData.get(),
            connectedEnvironmentId)
    );
    ddlsPermittedHttpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    return ddlsPermittedHttpEntity;
  }

  @Override
  public AtomicBoolean processHttpRequest(HttpServletRequest httpRequest) {
    // This handler parses no request body, so this always returns null.
    return null;
  }

  @Override
  public AtomicBoolean processHttpResponse(HttpResponse httpResponse) throws Exception {
    // Starts false, so a non-200 status or a missing entity both report DDLs as not permitted.
    AtomicBoolean areDdlsPermitted = new AtomicBoolean(false);
    if (httpResponse.getStatusLine().getStatusCode() == org.apache.commons.httpclient.HttpStatus.SC_OK) {
      HttpEntity returnEntity = httpResponse.getEntity();
      if (returnEntity != null) {
        // The stream is closed after decoding, whether or not decoding succeeds.
        try (InputStream resultStream = returnEntity.getContent()) {
          Boolean result = deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(
                  DeploymentMessageType.DDLS_PERMITTED,
                  resultStream);
          areDdlsPermitted.set(result);
        }
      }
    }
    return areDdlsPermitted;
  }

  @Override
  public void updateHttpResponse(HttpServletResponse httpResponse, AtomicBoolean areDdlsPermitted, long connectedEnvironmentId) throws Exception {
    // Encodes the flag's value as it is at this moment; later changes to the AtomicBoolean are not
    // reflected in the response.
    byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(
        DeploymentMessageType.DDLS_PERMITTED, areDdlsPermitted.get(), connectedEnvironmentId);
    ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
    try (OutputStream outputStream = httpResponse.getOutputStream()) {
      httpEntity.writeTo(outputStream);
    }
    httpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    httpResponse.setStatus(HttpServletResponse.SC_OK);
  }
}
