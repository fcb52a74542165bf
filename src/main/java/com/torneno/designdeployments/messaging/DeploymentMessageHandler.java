/*
 * Base for handlers that move one kind of deployment message over HTTP, where T is the request
 * payload and U the response payload. Each subclass fixes a handler id and shares the versioned
 * transit marshaller, which encodes objects for a connected environment id and decodes them by
 * message type. A sending side calls createHttpRequest and later processHttpResponse; the
 * receiving side calls processHttpRequest, then updateHttpResponse. The two protected helpers give
 * subclasses a ready path for replies that carry a DeploymentEvent as a STATUS message.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;

/* Callers of the implementations of this class should:
    - Create a body of a HTTP request (in createHttpRequest)
    - Create a body of a HTTP response (in updateHttpResponse)
    - Parse a HTTP response in a caller service (in processHttpResponse)
    - Parse a HTTP request (in processHttpRequest) */
public abstract class DeploymentMessageHandler<T, U> {
  /**
   * Fixed at construction and exposed through a final getter, so a subclass cannot report a
   * different id.
   */
  private final String handlerId;
  /**
   * Package-visible so subclasses call it directly to marshal and unmarshal their payloads.
   */
  final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller;

  /**
   * Package-private, so only classes in this package can extend the base class.
   */
  DeploymentMessageHandler(String handlerId, DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    this.handlerId = handlerId;
    this.deploymentVersionedTransitMarshaller = deploymentVersionedTransitMarshaller;
  }

  public final String getHandlerId() {
    return handlerId;
  }

  public abstract HttpEntity createHttpRequest(T deploymentData, long connectedEnvironmentId) throws Exception;

  public abstract T processHttpRequest(HttpServletRequest httpRequest) throws Exception;

  public abstract void updateHttpResponse(HttpServletResponse httpResponse, U deploymentResults, long connectedEnvironmentId) throws Exception;

  public abstract U processHttpResponse(HttpResponse httpResponse) throws Exception;

  /**
   * Writes the event as a STATUS message, closing the output stream after writing, then sets
   * status 200.
   */
  protected void updateHttpResponseWithDeploymentEventFields(HttpServletResponse httpResponse, DeploymentEvent deploymentEvent,
                                                             long connectedEnvironmentId) throws Exception {
    byte[] bytes = detachedDeploymentEventFieldsToMessageBytes(deploymentEvent, connectedEnvironmentId);
    ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
    try (OutputStream outputStream = httpResponse.getOutputStream()) {
      httpEntity.writeTo(outputStream);
    }
    httpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    httpResponse.setStatus(HttpServletResponse.SC_OK);
  }

  private byte[] detachedDeploymentEventFieldsToMessageBytes(DeploymentEvent detachedEvent, long connectedEnvironmentId) {
    return deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(
        DeploymentMessageType.STATUS, detachedEvent, connectedEnvironmentId
    );
  }

  protected DeploymentEvent processHttpResponseWithDeploymentEventFields(HttpResponse httpResponse) throws Exception {
    // Any status other than 200 is reported as a failed FINISHED event
    if (httpResponse.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
      return messageBytesToDeploymentEvent(httpResponse);
    } else {
      // Built with the local clock's current time and the generic deployment error code, so the
      // caller still gets an event to record.
      return new DeploymentEvent(
          new DeploymentEvent.DeploymentEventBuilder()
              .setName(DeploymentEvent.EventName.FINISHED)
              .setStatus(DeploymentEvent.EventStatus.FAILED)
              .setErrorCode(ErrorCode.DESIGN_DEPLOYMENT_GENERIC_EXCEPTION.toString())
              .setTimestamp(System.currentTimeMillis())
              .build()
      );
    }
  }

  private DeploymentEvent messageBytesToDeploymentEvent(HttpResponse httpResponse) throws Exception {
    HttpEntity returnEntity = httpResponse.getEntity();
    // Decodes the body as a STATUS message and closes the content stream even if decoding fails.
    try (InputStream resultStream = returnEntity.getContent()) {
      return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.STATUS, resultStream);
    }
  }
}
