/*
 * Versioned Transit handler, tag DB1, for deployment database scripts in request messages only. A
 * script is written as its data source UUID, a DeploymentFile wrapping its document id, and its
 * order id. The file element is a tagged value decoded by its own handler, so fromRep receives a
 * DeploymentFile whose document id refers to a locally created document.
 */
package com.torneno.designdeployments.messaging.transit.v1;

import com.torneno.designdeployments.messaging.transit.DeploymentFile;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

public class DeploymentDbScriptV1Handler implements DeploymentVersionedHandler<DeploymentDbScript, List> {

  private static final String DB_SCRIPT_V1_TAG = "DB1";
  /**
   * Positions in the three-element list; rep and fromRep both follow them.
   */
  private static final int UUID_INDEX = 0;
  private static final int FILE_INDEX = 1;
  private static final int ORDER_INDEX = 2;

  @Override
  public String getTag() {
    return DB_SCRIPT_V1_TAG;
  }

  @Override
  public double getVersion() {
    return V1;
  }

  @Override
  public Class getHandledClass() {
    return DeploymentDbScript.class;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.REQUEST);
  }

  @Override
  public DeploymentDbScript fromRep(List rep) {
    String uuid = (String) rep.get(UUID_INDEX);
    DeploymentFile deploymentFile = (DeploymentFile) rep.get(FILE_INDEX);
    Long orderId = (Long) rep.get(ORDER_INDEX);

    // The local id is cleared rather than carried over, and the document id is taken from the file
    // element decoded from index 1.
    return new DeploymentDbScript.DeploymentDbScriptBuilder()
        .setId(null)
        .setDataSourceUuid(uuid)
        .setDocumentId(deploymentFile.getDocId())
        .setOrderId(orderId)
        .build();
  }

  @Override
  public String tag(DeploymentDbScript deploymentDbScript) {
    return DB_SCRIPT_V1_TAG;
  }

  @Override
  public List rep(DeploymentDbScript deploymentDbScript) {
    // Wrapped with encrypted set to false, so the file handler passes false as the encrypted flag
    // when it reads the script document.
    DeploymentFile deploymentFile = new DeploymentFile(deploymentDbScript.getDocumentId(), false);

    return ImmutableList.of(deploymentDbScript.getDataSourceUuid(), deploymentFile, deploymentDbScript.getOrderId());
  }
}
