/*
 * Carries a plugin lookup between environments: the caller sends a list of string keys, and the
 * peer answers with a string-to-string map. Every leg is transit MessagePack under the single
 * PLUGIN_INFO message type, so request and response differ only in payload shape. The sender calls
 * createHttpRequest and then processHttpResponse. The receiver calls processHttpRequest and then
 * updateHttpResponse, and both write paths marshal for the given connected environment.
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
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;

public class PluginVersionMessageHandler extends DeploymentMessageHandler<List<String>, Map<String, String>> {

  public PluginVersionMessageHandler(DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    super(DeploymentHandlerType.PLUGIN_VERSION_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
  }

  @Override
  public HttpEntity createHttpRequest(List<String> keys, long connectedEnvironmentId) {
    // The connected environment id lets the marshaller choose the transit version that peer uses.
    byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.PLUGIN_INFO, keys, connectedEnvironmentId);
    ByteArrayEntity pluginKeysHttpEntity = new ByteArrayEntity(bytes);
    pluginKeysHttpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    return pluginKeysHttpEntity;
  }

  @Override
  public List<String> processHttpRequest(HttpServletRequest httpRequest) {
    try (InputStream requestStream = httpRequest.getInputStream()) {
      // An IOException while reading yields null instead of an exception, so callers must handle a
      // null key list; runtime failures from unmarshalling still propagate.
      return (List<String>) deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.PLUGIN_INFO, requestStream);
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  public Map<String, String> processHttpResponse(HttpResponse httpResponse) throws Exception {
    // Any status other than 200 is treated as no data and returns an empty immutable map instead
    // of failing.
    if (httpResponse.getStatusLine().getStatusCode() == 200) {
      HttpEntity returnEntity = httpResponse.getEntity();
      try (InputStream resultStream = returnEntity.getContent()) {
        return (Map<String, String>) deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.PLUGIN_INFO, resultStream);
      }
    }
    return Collections.emptyMap();
  }

  @Override
  public void updateHttpResponse(HttpServletResponse httpResponse, Map<String, String> pluginKeyVersionMap, long connectedEnvironmentId) throws Exception {
    // The whole map is marshalled into memory first, so a marshalling failure throws before
    // anything reaches the response stream.
    byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.PLUGIN_INFO, pluginKeyVersionMap, connectedEnvironmentId);
    ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
    httpResponse.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    httpResponse.setStatus(200);
    try (OutputStream outputStream = httpResponse.getOutputStream()) {
      httpEntity.writeTo(outputStream);
    }
  }
}
