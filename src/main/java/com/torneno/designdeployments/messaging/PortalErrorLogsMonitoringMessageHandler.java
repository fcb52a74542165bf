/*
 * Moves error log monitoring queries and results between environments as transit MessagePack. The
 * requester calls createHttpRequest with a time range and portal uuid, then calls
 * processHttpResponse to read back a PortalErrorLogMonitoringViewModel. The responder calls
 * processHttpRequest and answers with updateHttpResponse. Each method builds its own writer or
 * reader with one custom handler: request legs use the view request marshaller and response legs
 * use the view data marshaller. Decoders look up their handler by tag string, and the class keeps
 * no state besides its logger.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.designdeployments.messaging.transit.PortalErrorLogsMonitoringViewDataTransitMarshaller;
import com.torneno.designdeployments.messaging.transit.PortalErrorLogsMonitoringViewRequestTransitMarshaller;
import com.torneno.portal.errorlog.PortalErrorLogMonitoringViewModel;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.Reader;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.WriteHandler;
import com.cognitect.transit.Writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalErrorLogsMonitoringMessageHandler {
  private final static Logger LOG = LoggerFactory.getLogger(PortalErrorLogsMonitoringMessageHandler.class);

  public HttpEntity createHttpRequest(
      PortalErrorLogsMonitoringRequestData requestData
  ) {
    Map<Class, WriteHandler<?, ?>> customHandlers = Collections.singletonMap(
        PortalErrorLogsMonitoringRequestData.class,
        new PortalErrorLogsMonitoringViewRequestTransitMarshaller()
    );
    // The request is serialized into memory before the entity is built, so the returned
    // ByteArrayEntity has a known length and can be sent more than once.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Writer writer = TransitFactory.writer(TransitFactory.Format.MSGPACK, out, TransitFactory.writeHandlerMap(customHandlers));
    writer.write(requestData);
    ByteArrayEntity byteArrayEntity = new ByteArrayEntity(out.toByteArray());
    byteArrayEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    return byteArrayEntity;
  }

  public PortalErrorLogsMonitoringRequestData processHttpRequest(HttpServletRequest httpRequest) {
    try (InputStream requestStream = httpRequest.getInputStream()) {
      // This tag pairs with the request write handler registered in createHttpRequest.
      Map<String, ReadHandler<?, ?>> customHandlers = Collections.singletonMap(
          "PORTAL_ERROR_LOGS_MONITORING_VIEW_REQUEST_TAG",
          new PortalErrorLogsMonitoringViewRequestTransitMarshaller()
      );
      Reader reader = TransitFactory.reader(TransitFactory.Format.MSGPACK, requestStream, customHandlers);
      return (PortalErrorLogsMonitoringRequestData) reader.read();
    } catch (IOException e) {
      LOG.error("Exception deserializing error logs request", e);
      return null;
    }
  }

  public void updateHttpResponse(
      HttpServletResponse httpResponse,
      PortalErrorLogMonitoringViewModel deploymentData
  ) throws Exception {
    Map<Class, WriteHandler<?, ?>> customHandlers = Collections.singletonMap(
        PortalErrorLogMonitoringViewModel.class,
        new PortalErrorLogsMonitoringViewDataTransitMarshaller()
    );
    // The response is encoded in full before the servlet output stream is opened, so an encoding
    // failure throws with nothing written.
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

  public PortalErrorLogMonitoringViewModel processHttpResponse(HttpResponse httpResponse) throws Exception {
    // Any status other than 200 falls through to an empty view model instead of throwing.
    if (httpResponse.getStatusLine().getStatusCode() == 200) {
      // This tag pairs with the view data write handler that updateHttpResponse registers on the
      // other side.
      Map<String, ReadHandler<?, ?>> customHandlers = Collections.singletonMap(
          "PORTAL_ERROR_LOGS_MONITORING_VIEW_RESPONSE_TAG",
          new PortalErrorLogsMonitoringViewDataTransitMarshaller()
      );
      HttpEntity returnEntity = httpResponse.getEntity();
      try (InputStream resultStream = returnEntity.getContent()) {
        Reader reader = TransitFactory.reader(TransitFactory.Format.MSGPACK, resultStream, customHandlers);
        return (PortalErrorLogMonitoringViewModel) reader.read();
      }
    }
    // Fallback of two false flags and an empty entry list, so callers get an empty view instead of
    // null.
    return new PortalErrorLogMonitoringViewModel(false, Collections.emptyList(), false);
  }
}
