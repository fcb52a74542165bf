/*
 * Maps AsyncInspectRequestData to and from a three-element list tagged "AIREQ2_1", for version 2.1
 * REQUEST_ASYNC_INSPECT_MULTIPART_METADATA messages. Of the export zip file, only its encrypted
 * flag crosses the wire. A decoded DeploymentFile therefore always gets 0L as its first
 * constructor argument, whatever the sender held.
 */
package com.torneno.designdeployments.messaging.transit.v2_1;

import com.torneno.designdeployments.messaging.AsyncInspectRequestData;
import com.torneno.designdeployments.messaging.transit.DeploymentFile;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class AsyncInspectRequestDataV2v1Handler implements DeploymentVersionedHandler<AsyncInspectRequestData, List> {

  private static final String ASYNC_INSPECT_REQUEST_DATA_V2_1_TAG = "AIREQ2_1";

  /**
   * Index 0 holds the value rep takes from getInspectRequestId, index 1 holds the encrypted flag
   * and index 2 holds the document id.
   */
  private static final int INSPECT_CACHE_KEY = 0;
  private static final int IS_EXPORTED_ZIP_FILE_ENCRYPTED = 1;
  private static final int ICF_DOCUMENT_ID = 2;

  @Override
  public String getTag() {
    return ASYNC_INSPECT_REQUEST_DATA_V2_1_TAG;
  }

  @Override
  public Class getHandledClass() {
    return AsyncInspectRequestData.class;
  }

  @Override
  public double getVersion() {
    return V2_1;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.REQUEST_ASYNC_INSPECT_MULTIPART_METADATA);
  }

  @Override
  @SuppressWarnings("PMD.NcssMethodCount")
  public AsyncInspectRequestData fromRep(List rep) {
    // Despite the indentation, the document id is the third argument of the
    // AsyncInspectRequestData constructor, not an argument of DeploymentFile.
    return new AsyncInspectRequestData(
      (String) rep.get(INSPECT_CACHE_KEY),
      new DeploymentFile(
        0L,
        (Boolean) rep.get(IS_EXPORTED_ZIP_FILE_ENCRYPTED)),
        (Long) rep.get(ICF_DOCUMENT_ID)
    );
  }

  @Override
  public String tag(AsyncInspectRequestData requestData) {
    return ASYNC_INSPECT_REQUEST_DATA_V2_1_TAG;
  }

  @Override
  public List rep(AsyncInspectRequestData requestData) {
    List repList = new ArrayList();
    repList.add(requestData.getInspectRequestId());
    // getExportZipFile must return a non-null file, or this line throws before the list is
    // returned.
    repList.add(requestData.getExportZipFile().isEncrypted());
    repList.add(requestData.getIcfDocumentId());
    return repList;
  }
}
