/*
 * Versioned Transit handler, tag DR1, that turns a deployment into a request message and back. The
 * list holds the UUID, name, description and requester UUID, then an optional environment
 * configuration DeploymentFile, then zero or more database scripts appended from index 5 on, each
 * encoded by the database script handler. Reading builds an incoming deployment with a null id and
 * the fixed audit UUID string set in fromRep.
 */
package com.torneno.designdeployments.messaging.transit.v1;

import com.torneno.designdeployments.messaging.transit.DeploymentFile;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedHandler;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DeploymentToRequestV1Handler implements DeploymentVersionedHandler<Deployment, List> {

  private static final String DEPLOYMENT_REQUEST_TAG = "DR1";
  private static final int UUID_INDEX = 0;
  private static final int NAME_INDEX = 1;
  private static final int DESCRIPTION_INDEX = 2;
  private static final int REQUESTER_INDEX = 3;
  /**
   * Slot 4 is present in every list rep writes, holding null when there is no configuration file,
   * so scripts always start at index 5.
   */
  private static final int ICF_INDEX = 4;
  private static final int FIRST_DB_SCRIPT_INDEX = 5;

  @Override
  public String getTag() {
    return DEPLOYMENT_REQUEST_TAG;
  }

  @Override
  public double getVersion() {
    return V1;
  }

  @Override
  public Class getHandledClass() {
    return Deployment.class;
  }

  @Override
  public Set<DeploymentMessageType> getSupportedMessageTypes() {
    return ImmutableSet.of(DeploymentMessageType.REQUEST);
  }

  @Override
  public Deployment fromRep(List rep) {
    // Received deployments are marked INCOMING and carry no id of their own.
    Deployment.DeploymentBuilder deploymentBuilder = new Deployment.DeploymentBuilder()
        .setId(null).setType(Deployment.Type.INCOMING);
    deploymentBuilder.setUuid((String) rep.get(UUID_INDEX));
    deploymentBuilder.setName((String) rep.get(NAME_INDEX));
    deploymentBuilder.setDescription((String) rep.get(DESCRIPTION_INDEX));
    deploymentBuilder.setRequesterUuid((String) rep.get(REQUESTER_INDEX));
    // A null slot means no configuration file was sent; otherwise the decoded file's document id
    // is used.
    if (rep.get(ICF_INDEX) != null) {
      DeploymentFile icf = (DeploymentFile) rep.get(ICF_INDEX);
      deploymentBuilder.setEnvConfigFileDoc(icf.getDocId());
    }
    // Example: a list of size 7 holds two scripts at indexes 5 and 6, while a list of size 5 holds
    // none.
    if (rep.size() > FIRST_DB_SCRIPT_INDEX) {
      List<DeploymentDbScript> scripts = rep.subList(FIRST_DB_SCRIPT_INDEX, rep.size());
      // Copied into an immutable set, so scripts that are equal collapse into one and the sublist
      // view is not retained; ImmutableSet.copyOf rejects null elements.
      deploymentBuilder.setDeploymentDbScripts(ImmutableSet.copyOf(scripts));
    }
    deploymentBuilder.setAuditUuid("UNSPECIFIED_AUDIT_UUID");
    return deploymentBuilder.build();
  }

  @Override
  public String tag(Deployment deployment) {
    return DEPLOYMENT_REQUEST_TAG;
  }

  @Override
  public List rep(Deployment deployment) {
    List deploymentRequest = new ArrayList();
    deploymentRequest.add(deployment.getUuid());
    deploymentRequest.add(deployment.getName());
    deploymentRequest.add(deployment.getDescription());
    deploymentRequest.add(deployment.getRequesterUuid());
    if (deployment.getEnvConfigDoc() != null) {
      // The configuration file is always sent with encrypted set to true, so its contents are read
      // with that flag.
      DeploymentFile deploymentFile = new DeploymentFile(deployment.getEnvConfigDoc(), true);
      deploymentRequest.add(deploymentFile);
    } else {
      // An explicit null keeps the first script at index 5.
      deploymentRequest.add(null);
    }
    if (deployment.getDeploymentDbScripts() != null) {
      deploymentRequest.addAll(deployment.getDeploymentDbScripts());
    }
    return deploymentRequest;
  }
}
