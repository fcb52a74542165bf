/*
 * Carries one boolean plugin-permission answer over the deployment HTTP channel, encoded by the
 * versioned Transit marshaller under the PLUGINS_PERMITTED message type. createHttpRequest wraps
 * the flag's current value in a byte entity. updateHttpResponse writes the receiving side's answer
 * with status 200. processHttpResponse turns that reply back into a new AtomicBoolean. The
 * AtomicBoolean is only a holder: each method reads it once with get or builds a fresh one, so
 * nothing is shared between calls.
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
 * A message handler that can convert saying the given plugin source cE is permitted to be deployed.
 */
public class DeploymentPluginPermissionCheckMessageHandler extends DeploymentMessageHandler<AtomicBoolean,AtomicBoolean> {
  public DeploymentPluginPermissionCheckMessageHandler(final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    // The handler id passed to the base class marks this message kind. The marshaller goes into
    // the inherited field that every method below uses.
    super(DeploymentHandlerType.ARE_PLUGINS_PERMITTED_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
  }

  /**
   * The client side of this method converts a deployment and a target cE ID into a http request
   * @param deploymentData the deploymentData to convert into the request
   * @param connectedEnvironmentId the id of the cE that this deployment is being deployed to
   * @return the http request that will be sent to the server side of deployments.
   */
  @Override
  public HttpEntity createHttpRequest(final AtomicBoolean deploymentData, long connectedEnvironmentId) {

    // Only the boolean value is marshalled, not the AtomicBoolean itself. The connected
    // environment id is handed to the marshaller along with it.
    final ByteArrayEntity pluginsPermittedHttpEntity = new ByteArrayEntity(deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.PLUGINS_PERMITTED, deploymentData.get(), connectedEnvironmentId));
    pluginsPermittedHttpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());

    return pluginsPermittedHttpEntity;
  }


  @Override
  public AtomicBoolean processHttpRequest(HttpServletRequest httpRequest) {
    return null;
  }
  @Override
  public AtomicBoolean processHttpResponse(final HttpResponse httpResponse) throws Exception {
    // Starts as false, so a non-200 status or a reply with no body reads as "not permitted"
    // instead of raising an error.
    AtomicBoolean arePluginsPermitted = new AtomicBoolean(false);
    if (httpResponse.getStatusLine().getStatusCode() == 200) {
      final HttpEntity returnEntity = httpResponse.getEntity();

      if (returnEntity != null) {
        // The try-with-resources closes the body stream even when unmarshalling throws.
        try (final InputStream resultStream = returnEntity.getContent()) {
          // Decoded with the same PLUGINS_PERMITTED type that updateHttpResponse encodes with. A
          // decoded value that is not a Boolean makes the cast throw ClassCastException.
          final Boolean result = (Boolean) deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.PLUGINS_PERMITTED, resultStream);
          arePluginsPermitted.set(result);
        }
      }
    }
    return arePluginsPermitted;
  }
  @Override
  public void updateHttpResponse(HttpServletResponse httpResponse, AtomicBoolean arePluginsPermitted, long connectedEnvironmentId) throws Exception {
    // The bytes are built in full before any output is written, so a marshalling failure leaves
    // the servlet response untouched.
    final byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.PLUGINS_PERMITTED, arePluginsPermitted.get(), connectedEnvironmentId);

    final ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
    try (OutputStream outputStream = httpResponse.getOutputStream()) {
      httpEntity.writeTo(outputStream);
    }
    httpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    httpResponse.setStatus(HttpServletResponse.SC_OK);
  }
}
