/*
 * Handles a multipart request from a connected environment that carries a JSON metadata part and a
 * ZIP part. It asks the remote design object service how that object compares with what the
 * service already holds. The metadata's typeQName selects a RemoteDesignObjectDefinition from the
 * RemoteRegistry. getRemoteStatus then runs, as admin, the IxApi import-support call with the ZIP
 * as its body and maps the returned status enum to a lowercase word, which craftResponse sends as
 * JSON. The ZIP is never buffered: its part is read straight from the multipart stream only when
 * the API client writes the request body. Each failure path sets a 500 and returns without a body.
 */
package com.torneno.designdeployments.handler;

import com.torneno.codegen.http.client.RequestBodyWriter;
import com.torneno.connectedenvironments.ConnectedEnvironmentAuthenticationContext;
import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.manager.DeploymentManager;
import com.torneno.object.remote.RdoApiClientSupplier;
import com.torneno.object.remote.RemoteDesignObjectDefinition;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.rdo.client.api.IxApi;
import com.torneno.rdo.client.invoker.ApiException;
import com.torneno.rdo.client.model.RemoteIxDesignObjectImportResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.http.entity.ContentType;
import org.apache.http.util.Args;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnEnvRemoteDesignObjectComparison implements ConnectedEnvironmentsHandler {

  private static final String[] HANDLER_CAPABILITIES =
      new String[] {DeploymentHandlerType.GET_REMOTE_DESIGN_OBJECT_COMPARISON_STATUS.getHandlerId()};
  private static final Logger LOG = LoggerFactory.getLogger(ConnEnvRemoteDesignObjectComparison.class);
  private final DeploymentManager deploymentManager;
  private final RemoteRegistry remoteRegistry;
  private final RdoApiClientSupplier apiClientSupplier;

  public ConnEnvRemoteDesignObjectComparison(
      final DeploymentManager deploymentManager,
      final RemoteRegistry remoteRegistry,
      final RdoApiClientSupplier apiClientSupplier) {
    this.deploymentManager = deploymentManager;
    this.remoteRegistry = remoteRegistry;
    this.apiClientSupplier = apiClientSupplier;
  }

  @Override
  public String getBasePath() {
    return DeploymentHandlerType.GET_REMOTE_DESIGN_OBJECT_COMPARISON_STATUS.getHandlerId();
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public String[] getCapabilities() {
    return Arrays.copyOf(HANDLER_CAPABILITIES, HANDLER_CAPABILITIES.length);
  }

  @Override
  public void handleRequest(
      final HttpServletRequest request,
      final HttpServletResponse response,
      final ConnectedEnvironmentAuthenticationContext authenticationContext)
      throws IOException {
    JsonObject metadata = null;
    RequestBodyWriter requestWriter = null;

    // The boundary used to split the parts comes from this header's boundary parameter.
    final String contentTypeHeader = request.getHeader("Content-Type");
    final ContentType contentType = ContentType.parse(contentTypeHeader);

    // 2048 is MultipartStream's internal buffer size in bytes, and the null last argument means no
    // progress notifier.
    final MultipartStream multipartStream =
        new MultipartStream(
            request.getInputStream(),
            contentType.getParameter("boundary").getBytes(StandardCharsets.UTF_8),
            2048,
            null);

    // Extracts the relevant pieces from the mime multipart request
    for (boolean nextPart = multipartStream.skipPreamble();
        nextPart;
        nextPart = multipartStream.readBoundary()) {
      final String partHeaders = multipartStream.readHeaders();
      // Takes the text between name=" and the next quote, so a header containing name="metadata"
      // yields metadata; a part whose headers lack name=" makes index [1] throw.
      final String partName = partHeaders.split("name=\"")[1].split("\"")[0];

      if (partName.equals("metadata")) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        // The part body has to be consumed here, before readBoundary advances the shared stream to
        // the next part.
        multipartStream.readBodyData(output);
        try {
          // IllegalStateException covers valid JSON that is not an object, such as an array,
          // because getAsJsonObject rejects it.
          metadata = JsonParser.parseString(output.toString(StandardCharsets.UTF_8.name())).getAsJsonObject();
        } catch (final JsonSyntaxException | IllegalStateException e) {
          LOG.error("Unable to parse metadata from connected environment", e);
          response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
          return;
        }
      } else if (partName.equals("zipFile")) {
        // Bind the zip file part to the requestWriter
        requestWriter = out -> {
          // The lambda runs later, during the API call, and reads from the same multipartStream,
          // which must still sit at the start of this part's body.
          Args.notNull(out, "Output stream");
          multipartStream.readBodyData(out);
          out.flush();
        };
        // Stopping here keeps the stream positioned at the ZIP body; any part after zipFile is
        // never read, so metadata must arrive before zipFile or the metadata check below fails.
        break;
      }
    }

    // The ZIP is checked before the metadata, so a request missing both logs only the ZIP error.
    if (requestWriter == null) {
      LOG.error(
          "ZIP contents missing from multipart request. Expected a part named zipFile.");
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }

    if (metadata == null) {
      LOG.error(
          "Metadata contents missing from multipart request. Expected a part named metadata.");
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }

    final String typeQNameStr = metadata.get("typeQName").getAsString();

    // QName.valueOf accepts the {namespace}localPart form, so "{urn:x}Thing" gives namespace urn:x
    // and local part Thing; without braces the whole string is the local part.
    final QName typeQName = QName.valueOf(typeQNameStr);
    final Optional<RemoteDesignObjectDefinition> optionalRdo =
        remoteRegistry.getRemoteObjectForQname(typeQName);
    if (!optionalRdo.isPresent()) {
      LOG.error(
          "Unable to retrieve remote design object definition for type " + typeQNameStr);
      response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      return;
    }

    final RemoteDesignObjectDefinition rdoDefinition = optionalRdo.get();

    // Retrieve comparison status via the remote RDO service
    final String returnedStatus = getRemoteStatus(response, rdoDefinition, requestWriter);

    // A null status means getRemoteStatus has already set the 500, so no body is written.
    if (returnedStatus != null) {
      craftResponse(response, returnedStatus);
    }
  }

  @Nullable
  private String getRemoteStatus(
      final HttpServletResponse response,
      final RemoteDesignObjectDefinition rdoDefinition,
      final RequestBodyWriter requestWriter) {
    // runAsAdmin returns whatever the lambda returns, so the status word or null travels straight
    // back to handleRequest.
    final String returnedStatus =
        deploymentManager.runAsAdmin(
            () -> {
              try {
                final IxApi ixApi =
                    apiClientSupplier.getApiOrThrow(IxApi.class, rdoDefinition);
                // The request body is produced by requestWriter, which streams the ZIP part out of
                // the still-open request input.
                final RemoteIxDesignObjectImportResponse.StatusEnum result =
                    ixApi.designObjectsIXObjectImportSupportV1Post(requestWriter, true)
                        .getStatus();
                // A null status throws NullPointerException, which the ApiException catch below
                // does not handle, so it leaves this method uncaught.
                switch (Objects.requireNonNull(result)) {
                  case CONFLICT_DETECTED:
                    return "conflict";
                  case NEW:
                    return "new";
                  case CHANGED:
                    return "changed";
                  case NOT_CHANGED:
                  // Both unchanged variants, with or without a new VUUID, are reported to the
                  // caller as the same word.
                  case NOT_CHANGED_NEW_VUUID:
                    return "unchanged";
                  case UNKNOWN:
                    return "unavailable";
                  // An enum value not listed here is only logged and falls through to the 500
                  // below.
                  default:
                    LOG.error("Unknown StatusEnum value");
                }
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return null;
              } catch (final ApiException e) {
                LOG.error("Unable to retrieve remote design object status from service", e);
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return null;
              }
            });
    return returnedStatus;
  }

  /**
   * For returnedStatus "new" the body is {"comparisonStatus":"new"}; status and content type are
   * set before anything is written so they still reach the client.
   */
  private static void craftResponse(
      final HttpServletResponse response, final String returnedStatus)
      throws IOException {
    final JsonObject responseObj = new JsonObject();
    responseObj.add("comparisonStatus", new JsonPrimitive(returnedStatus));
    final String json = new Gson().toJson(responseObj);
    response.setStatus(HttpServletResponse.SC_OK);
    response.setContentType(ContentType.APPLICATION_JSON.getMimeType());
    response.getWriter().write(json);
    // Flushing pushes the JSON out to the client at once instead of waiting for the container to
    // close the writer.
    response.getWriter().flush();
  }
}
