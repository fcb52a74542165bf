/*
 * Carries portal metrics monitoring queries and results between environments as transit
 * MessagePack. A requester calls createHttpRequest with the portal uuids and time window, then
 * calls processHttpResponse to decode a PortalMonitoringViewMetricsData. The responder decodes
 * with processHttpRequest and replies through updateHttpResponse. Requests and responses each have
 * their own marshaller, registered by class for writing and by tag string for reading. Unlike the
 * error log handlers, this class has no logger and raises an UncheckedIOException on a read error
 * so the caller sees it.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.designdeployments.messaging.transit.PortalMetricsMonitoringViewDataTransitMarshaller;
import com.torneno.designdeployments.messaging.transit.PortalMetricsMonitoringViewRequestTransitMarshaller;
import com.torneno.publicportal.helpers.PortalMonitoringViewMetricsData;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.Reader;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.WriteHandler;
import com.cognitect.transit.Writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;

public class PortalMetricsMonitoringMessageHandler {

  public HttpEntity createHttpRequest(
      PortalMetricsMonitoringRequestData requestData
  ) {
    Map<Class, WriteHandler<?, ?>> customHandlers = Collections.singletonMap(
        PortalMetricsMonitoringRequestData.class,
        new PortalMetricsMonitoringViewRequestTransitMarshaller()
    );
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // MSGPACK must match the format the reader uses in processHttpRequest, so both sides use it.
    Writer writer = TransitFactory.writer(TransitFactory.Format.MSGPACK, out, TransitFactory.writeHandlerMap(customHandlers));
    writer.write(requestData);
    ByteArrayEntity byteArrayEntity = new ByteArrayEntity(out.toByteArray());
    byteArrayEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    return byteArrayEntity;
  }

  public PortalMetricsMonitoringRequestData processHttpRequest(HttpServletRequest httpRequest) {
    try (InputStream requestStream = httpRequest.getInputStream()) {
      // This tag pairs with the request write handler registered in createHttpRequest.
      Map<String, ReadHandler<?, ?>> customHandlers = Collections.singletonMap(
          "PORTAL_MONITORING_VIEW_REQUEST_DATA_TAG",
          new PortalMetricsMonitoringViewRequestTransitMarshaller()
      );
      Reader reader = TransitFactory.reader(TransitFactory.Format.MSGPACK, requestStream, customHandlers);
      return (PortalMetricsMonitoringRequestData) reader.read();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public void updateHttpResponse(
      HttpServletResponse httpResponse,
      PortalMonitoringViewMetricsData deploymentData
  ) throws Exception {
    Map<Class, WriteHandler<?, ?>> customHandlers = Collections.singletonMap(
        PortalMonitoringViewMetricsData.class,
        new PortalMetricsMonitoringViewDataTransitMarshaller()
    );
    // The data is encoded fully in memory before the output stream is opened, so an encoding
    // failure leaves the response untouched.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Writer w = TransitFactory.writer(TransitFactory.Format.MSGPACK, out, TransitFactory.writeHandlerMap(customHandlers));
    w.write(deploymentData);
    ByteArrayEntity byteArrayEntity = new ByteArrayEntity(out.toByteArray());
    byteArrayEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    try (OutputStream outputStream = httpResponse.getOutputStream()) {
      byteArrayEntity.writeTo(outputStream);
    };
    httpResponse.setStatus(200);
  }

  public PortalMonitoringViewMetricsData processHttpResponse(HttpResponse httpResponse) throws Exception {
    // Non-200 statuses produce an empty result instead of an exception.
    if (httpResponse.getStatusLine().getStatusCode() == 200) {
      Map<String, ReadHandler<?, ?>> customHandlers = Collections.singletonMap(
          "PORTAL_MONITORING_VIEW_DATA_TAG",
          new PortalMetricsMonitoringViewDataTransitMarshaller()
      );
      HttpEntity returnEntity = httpResponse.getEntity();
      try (InputStream resultStream = returnEntity.getContent()) {
        Reader reader = TransitFactory.reader(TransitFactory.Format.MSGPACK, resultStream, customHandlers);
        return (PortalMonitoringViewMetricsData) reader.read();
      }
    }
    // The fallback passes false, a null middle argument and an empty list, so callers must
    // tolerate that null.
    return new PortalMonitoringViewMetricsData(false, null, Collections.emptyList());
  }
}
