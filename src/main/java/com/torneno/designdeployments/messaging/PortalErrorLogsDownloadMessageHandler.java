/*
 * Encodes and decodes error log download requests as transit MessagePack, using a dedicated
 * request marshaller instead of the versioned one. The sending side calls createHttpRequest and
 * the receiving side calls processHttpRequest. Each call builds a fresh writer or reader with its
 * one custom handler, and the class holds no state beyond its logger.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.designdeployments.messaging.transit.PortalErrorLogsDownloadRequestTransitMarshaller;
import com.cognitect.transit.ReadHandler;
import com.cognitect.transit.Reader;
import com.cognitect.transit.TransitFactory;
import com.cognitect.transit.WriteHandler;
import com.cognitect.transit.Writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalErrorLogsDownloadMessageHandler {
  private final static Logger LOG = LoggerFactory.getLogger(PortalErrorLogsDownloadMessageHandler.class);

  public HttpEntity createHttpRequest(
      PortalErrorLogsDownloadRequest request
  ) {
    // Keyed by class, so the writer selects this marshaller when it meets the request object.
    Map<Class, WriteHandler<?, ?>> customHandlers = Collections.singletonMap(
        PortalErrorLogsDownloadRequest.class,
        new PortalErrorLogsDownloadRequestTransitMarshaller()
    );
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Writer writer = TransitFactory.writer(TransitFactory.Format.MSGPACK, out, TransitFactory.writeHandlerMap(customHandlers));
    writer.write(request);
    ByteArrayEntity byteArrayEntity = new ByteArrayEntity(out.toByteArray());
    byteArrayEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    return byteArrayEntity;
  }

  public PortalErrorLogsDownloadRequest processHttpRequest(HttpServletRequest httpRequest) {
    try (InputStream requestStream = httpRequest.getInputStream()) {
      // The reader finds its handler by tag string, and that tag must match the one written for
      // the request type for a PortalErrorLogsDownloadRequest to come back.
      Map<String, ReadHandler<?, ?>> customHandlers = Collections.singletonMap(
          "PORTAL_ERROR_LOGS_DOWNLOAD_REQUEST_TAG",
          new PortalErrorLogsDownloadRequestTransitMarshaller()
      );
      Reader reader = TransitFactory.reader(TransitFactory.Format.MSGPACK, requestStream, customHandlers);
      return (PortalErrorLogsDownloadRequest) reader.read();
    } catch (IOException e) {
      LOG.error("Exception deserializing error logs download request", e);
      return null;
    }
  }

}
