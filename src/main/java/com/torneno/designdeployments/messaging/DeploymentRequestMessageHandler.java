/*
 * Moves a whole deployment between environments as a multipart HTTP body with up to three parts:
 * "data" holds the Transit-encoded Deployment, "file" the package zip and "plugins" the plugin
 * jars zip. createHttpRequest reads the package and plugin document ids from the Deployment,
 * resolves them through DeploymentDocumentManager and streams their contents into the parts.
 * processHttpRequest walks the parts in arrival order and stores each zip as a new document. It
 * then decodes the Deployment, points it at the new document ids and, if it lists no apps, reads
 * them from the package zip. Replies are DeploymentEvents, built and read by the base class
 * helpers.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.core.CharsetConstants;
import com.torneno.designdeployments.apps.DeploymentAppParser;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.knowledge.Document;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This handler is for when the Controlling Environment sends a request to the target Connected Environment
 * to import a package. The handler has to deal with parsing external information into the multi-part message
 * format including a zip file and some Deployment metadata.
 */
public class DeploymentRequestMessageHandler extends DeploymentMessageHandler<Deployment, DeploymentEvent> {

  private static final Logger LOG = LoggerFactory.getLogger(DeploymentRequestMessageHandler.class);

  /**
   * These multipart field names are shared by createHttpRequest and processHttpRequest, so
   * changing one changes the wire format for both ends.
   */
  private static final String DEPLOYMENT_MESSAGE_FILE_TAG = "file";
  private static final String DEPLOYMENT_MESSAGE_DATA_TAG = "data";
  private static final String DEPLOYMENT_MESSAGE_PLUGINS_TAG = "plugins";
  /**
   * When sending, it resolves stored documents; when receiving, it creates new documents from the
   * uploaded zips.
   */
  private final DeploymentDocumentManager deploymentDocumentManager;
  /**
   * Used only when a received Deployment lists no apps, to read them from the package zip.
   */
  private final DeploymentAppParser deploymentAppParser;

  public DeploymentRequestMessageHandler(final DeploymentDocumentManager deploymentDocumentManager,
      final DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller,
      final DeploymentAppParser deploymentAppParser) {
    super(DeploymentHandlerType.REQUEST_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
    this.deploymentDocumentManager = deploymentDocumentManager;
    this.deploymentAppParser = deploymentAppParser;
  }

  /**
   * The client side of this method converts a deployment and a target cE ID into a http request
   *
   * @param deployment             the deployment to convert into the request
   * @param connectedEnvironmentId the id of the cE that this deployment is being deployed to
   * @return the http request that will be sent to the server side of deployments.
   * @throws Exception throws an exception if something goes wrong while building the http entity.
   */
  @Override
  @SuppressFBWarnings(value = {"PATH_TRAVERSAL_IN", "RV_RETURN_VALUE_IGNORED_BAD_PRACTICE"})
  public HttpEntity createHttpRequest(final Deployment deployment, final long connectedEnvironmentId) throws Exception {
    // Only the Deployment metadata is marshalled here. Its byte count is the size the log line
    // below reports, not the size of the zip parts.
    final byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.REQUEST, deployment, connectedEnvironmentId);

    // Either id may be null. A null id resolves to no document, and the matching multipart part is
    // then left out.
    final Long packageDocId = deployment.getPatchFileDoc();
    final Long pluginJarsDocId = deployment.getPluginJarsDocId();

    final Document packageDoc = packageDocId != null ? deploymentDocumentManager.resolveDocument(packageDocId) : null;
    final Document pluginsDoc = pluginJarsDocId != null ? deploymentDocumentManager.resolveDocument(pluginJarsDocId) : null;

    final MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
    multipartEntityBuilder.setCharset(CharsetConstants.UTF8);
    multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
    // The data part is always added, because processHttpRequest throws an IOException when it is
    // missing. The tag also serves as its filename.
    multipartEntityBuilder.addBinaryBody(DEPLOYMENT_MESSAGE_DATA_TAG, bytes, MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentType(), DEPLOYMENT_MESSAGE_DATA_TAG);

    if(packageDoc != null) {
      // The builder is given the document's input stream unread. Its bytes are read only when the
      // built entity is written, so the document must stay readable until then.
      multipartEntityBuilder.addBinaryBody(DEPLOYMENT_MESSAGE_FILE_TAG, packageDoc.getInputStream(), MessageContentTypes.ZIP.getContentType(), packageDoc.getExternalFilename());
    }

    if(pluginsDoc != null) {
      multipartEntityBuilder.addBinaryBody(DEPLOYMENT_MESSAGE_PLUGINS_TAG, pluginsDoc.getInputStream(), MessageContentTypes.ZIP.getContentType(), pluginsDoc.getExternalFilename());
    }

    LOG.info("The deployment request [{}] (size={}) with the deployment package '{}' is created.", getHandlerId(), bytes.length, deployment
        .getName());

    return multipartEntityBuilder.build();
  }

  /**
   * The server side of this method creates the deployment from the expected http request
   *
   * @param httpRequest the httpRequest to convert
   * @return the deployment object from the given httpRequest
   */
  @Override
  public Deployment processHttpRequest(HttpServletRequest httpRequest) throws Exception {
    // The no-arg ServletFileUpload works in streaming mode. Each part's stream is valid only until
    // the iterator moves on, which is why every part is opened and fully consumed inside the loop.
    final ServletFileUpload upload = new ServletFileUpload();
    Optional<Deployment> optionalDeployment = Optional.empty();
    Optional<Document> optionalPackageDoc = Optional.empty();
    Optional<Document> pluginsDoc = Optional.empty();

    FileItemIterator iter = upload.getItemIterator(httpRequest);
    while (iter.hasNext()) {
      FileItemStream item = iter.next();
      String fieldName = item.getFieldName();
      // If a field name repeats, the later part replaces the earlier Optional, but every "file" or
      // "plugins" part still creates its own document. Parts with other field names are skipped.
      if (DEPLOYMENT_MESSAGE_FILE_TAG.equals(fieldName)) {
        String fileName = item.getName();
        // Example: a sent name of "dir/app_v2.zip" gives base name "app_v2" and extension "zip";
        // FilenameUtils drops the directory path.
        String docExtension = FilenameUtils.getExtension(fileName);
        String docName = FilenameUtils.getBaseName(fileName);
        try (InputStream zipInputStream = item.openStream()) {
          // The package zip goes through the overridable createDocument, while plugin zips go
          // straight to createPluginDocument.
          optionalPackageDoc = Optional.of(createDocument(docName, docExtension, zipInputStream));
        }

      } else if (DEPLOYMENT_MESSAGE_DATA_TAG.equals(fieldName)) {
        try (InputStream dataInputStream = item.openStream()) {
          // A data part that decodes to anything other than a Deployment fails the cast with
          // ClassCastException.
          optionalDeployment = Optional.of((Deployment) deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.REQUEST, dataInputStream));
        }
      } else if (DEPLOYMENT_MESSAGE_PLUGINS_TAG.equals(fieldName)) {
        String fileName = item.getName();
        String docExtension = FilenameUtils.getExtension(fileName);
        String docName = FilenameUtils.getBaseName(fileName);
        try(InputStream pluginDocInputStream = item.openStream()) {
          pluginsDoc = Optional.of(deploymentDocumentManager.createPluginDocument(docName, docExtension, pluginDocInputStream));
        }
      }
    }

    // Only the data part is required. Without it there is nothing to attach the stored documents
    // to, so the request fails.
    Deployment deployment = optionalDeployment.orElseThrow(
        () -> new IOException("Couldn't parse deployment metadata from http request"));

    // Ids decoded from the metadata are overwritten only when the matching part arrived; otherwise
    // the decoded value stays.
    optionalPackageDoc.ifPresent(document -> deployment.setPatchFileDoc(document.getId()));
    pluginsDoc.ifPresent(document -> deployment.setPluginJarsDocId(document.getId()));

    // The apps are parsed from the package zip as admin, and only when the metadata carries none.
    // A parse failure is logged and leaves an empty set, so the request still succeeds. With no
    // package part, the parser gets whatever patch file id the metadata held, which may be null.
    if(deployment.getDeploymentApps().isEmpty()) {
      SpringSecurityContextHelper.runAsAdmin(() -> {
        Set<DeploymentApp> apps = new HashSet<>();
        try {
          apps = deploymentAppParser.getAppsFromZip(deployment.getPatchFileDoc());
        } catch (Exception e) {
          LOG.error("Failed to get Deployment Apps.", e);
        }
        deployment.setDeploymentApps(apps);
      });
    }

    LOG.info("The Deployment Request message with the deployment package '{}' was received.", deployment.getName());

    return deployment;
  }

  /**
   * Package-private hook used only for the package zip. Overriding it changes how that zip is
   * stored without affecting plugin documents.
   */
  Document createDocument(String docName, String docExtension, InputStream zipInputStream) throws Exception {
    return deploymentDocumentManager.createDocument(docName, docExtension, zipInputStream);
  }

  @Override
  public void updateHttpResponse(HttpServletResponse httpResponse, DeploymentEvent deploymentEvent, long connectedEnvironmentId) throws Exception {
    // Replies with the DeploymentEvent fields through the base class helper that
    // processHttpResponse reads back on the sending side.
    updateHttpResponseWithDeploymentEventFields(httpResponse, deploymentEvent, connectedEnvironmentId);
  }

  @Override
  public DeploymentEvent processHttpResponse(final HttpResponse httpResponse) throws Exception {
    return processHttpResponseWithDeploymentEventFields(httpResponse);
  }

}
