/*
 * Versioned Transit handler, tag DF1, that carries a document's content inline in request,
 * status-with-details and async inspect result messages. On write it resolves the DeploymentFile's
 * document id through DeploymentDocumentManager and sends the filename, the bytes and the
 * encrypted flag. On read it stores those bytes as a new local document and returns a
 * DeploymentFile pointing at the new id. The database script, status request and deployment
 * request handlers wrap document ids in DeploymentFile so that this handler moves the contents
 * with them. Any failure in the document manager is logged and rethrown as the generic design
 * deployment runtime exception.
 */
package com.torneno.designdeployments.messaging.transit.v1;

import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.messaging.transit.DeploymentFile;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.knowledge.Document;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentFileV1Handler implements DeploymentVersionedHandler<DeploymentFile, List> {

  private static final Logger LOG = LoggerFactory.getLogger(DeploymentFileV1Handler.class);
  private static final String DEPLOYMENT_FILE_V1_TAG = "DF1";
  private static final int FILENAME_INDEX = 0;
  private static final int FILE_CONTENTS_INDEX = 1;
  private static final int ENCRYPTED_FLAG_INDEX = 2;

  /**
   * Creates documents when reading and resolves and reads them when writing.
   */
  private final DeploymentDocumentManager deploymentDocumentManager;

  public DeploymentFileV1Handler(DeploymentDocumentManager deploymentDocumentManager) {
    this.deploymentDocumentManager = deploymentDocumentManager;
  }

  @Override
  public String getTag() {
    return DEPLOYMENT_FILE_V1_TAG;
  }

  @Override
  public double getVersion() {
    return V1;
  }

  @Override
  public Class getHandledClass() {
    return DeploymentFile.class;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.REQUEST, DeploymentMessageType.STATUS_WITH_DETAILS,
        DeploymentMessageType.REQUEST_ASYNC_INSPECT_RESULTS);
  }

  @Override
  public DeploymentFile fromRep(List rep) {
    String filename = (String) rep.get(FILENAME_INDEX);
    byte[] fileContents = (byte[]) rep.get(FILE_CONTENTS_INDEX);
    Boolean encrypted = (Boolean) rep.get(ENCRYPTED_FLAG_INDEX);
    // The initial -1 is always replaced, because creation either returns an id or the method
    // throws.
    Long docId = -1L;
    try {
      // Creating a document is a side effect of reading, so each decode of the same message
      // produces another document.
      docId = deploymentDocumentManager.createDocumentFromByteArray(filename, fileContents, encrypted);
    } catch (Exception e) {
      LOG.error("Error unmarshalling file object.", e);
      throw new AppianRuntimeException(e, ErrorCode.DESIGN_DEPLOYMENT_GENERIC_EXCEPTION);
    }
    return new DeploymentFile(docId, encrypted);
  }

  @Override
  public String tag(DeploymentFile deploymentFile) {
    return DEPLOYMENT_FILE_V1_TAG;
  }

  @Override
  public List rep(DeploymentFile deploymentFile) {
    try {
      Document document = deploymentDocumentManager.resolveDocument(deploymentFile.getDocId());
      // The encrypted flag is passed to the reader and also written at index 2, so fromRep creates
      // the copy with the same flag.
      byte[] fileContents = deploymentDocumentManager.readDocumentToBytes(document, deploymentFile.isEncrypted());
      // ImmutableList.of rejects nulls, so a document with no external filename or null contents
      // fails here and surfaces as the wrapped exception.
      return ImmutableList.of(document.getExternalFilename(), fileContents, deploymentFile.isEncrypted());
    } catch (Exception e) {
      LOG.error("Error marshalling file object.", e);
      throw new AppianRuntimeException(e, ErrorCode.DESIGN_DEPLOYMENT_GENERIC_EXCEPTION);
    }
  }
}
