/*
 * Sends an audit UUID string to a connected environment and returns a list of DeploymentAuditInfo
 * records, encoded as Transit MessagePack under GET_AUDIT_INFO. Before the server answers,
 * updateHttpResponse asks the marshaller's version comparator for the remote environment's Appian
 * version. It then rewrites each record's status in place, stepping down its fallback chain until
 * it reaches a status introduced no later than that version. The calling side decodes the reply
 * and copies six fields of each record into fresh objects. Status normalization happens only when
 * sending, so the caller receives only statuses its own version knows.
 */
package com.torneno.designdeployments.messaging;

import com.torneno.common.AppianVersion;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.messaging.transit.DeploymentMessageType;
import com.torneno.designdeployments.messaging.transit.DeploymentVersionedTransitMarshaller;
import com.torneno.designdeployments.persistence.Deployment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.ByteArrayEntity;

/**
 * This class is the handler for getting audit info by audit UUID. It implements the normal methods for any handler.
 * This class also contains methods to normalize the use of statuses for cross-version connections.
 */
public class GetAuditInfoByAuditUuidMessageHandler extends DeploymentMessageHandler<String, List<DeploymentAuditInfo>> {

  private static final String NOT_APPLICABLE = "N/A";

  public GetAuditInfoByAuditUuidMessageHandler(DeploymentVersionedTransitMarshaller deploymentVersionedTransitMarshaller) {
    // Registers under GET_AUDIT_INFO_HANDLER_ID with the shared marshaller, whose version
    // comparator updateHttpResponse also uses.
    super(DeploymentHandlerType.GET_AUDIT_INFO_HANDLER_ID.getHandlerId(), deploymentVersionedTransitMarshaller);
  }

  @Override
  public HttpEntity createHttpRequest(String input, long connectedEnvironmentId) {
    // Encodes the audit UUID for the connected environment as the request body.
    ByteArrayEntity byteArrayEntity = new ByteArrayEntity(deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.GET_AUDIT_INFO, input, connectedEnvironmentId));
    byteArrayEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    return byteArrayEntity;
  }

  @Override
  public String processHttpRequest(HttpServletRequest request) throws IOException {
    // No catch here, so an IOException reaches the caller of processHttpRequest instead of being
    // turned into a default value.
    try (InputStream requestStream = request.getInputStream()) {
      return deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.GET_AUDIT_INFO, requestStream);
    }
  }

  @Override
  public void updateHttpResponse(HttpServletResponse response, List<DeploymentAuditInfo> deploymentAuditInfo, long connectedEnvironmentId) throws Exception {
    //Normalize statuses before marshalling results
    AppianVersion remoteAppianVersion = deploymentVersionedTransitMarshaller.getAppianEnvVersionComparator().getRemoteAppianVersion(connectedEnvironmentId);
    // Runs before marshalling because it mutates the list's own objects, and the encoded bytes
    // must carry the downgraded statuses.
    normalizeAuditInfoStatus(deploymentAuditInfo, remoteAppianVersion);

    byte[] bytes = deploymentVersionedTransitMarshaller.marshalMessageTypeToBytesForCE(DeploymentMessageType.GET_AUDIT_INFO, deploymentAuditInfo, connectedEnvironmentId);
    ByteArrayEntity httpEntity = new ByteArrayEntity(bytes);
    try(OutputStream outputStream = response.getOutputStream()) {
      httpEntity.writeTo(outputStream);
    }
    httpEntity.setContentType(MessageContentTypes.TRANSIT_MESSAGE_PACK.getContentString());
    response.setStatus(HttpServletResponse.SC_OK);
  }

  /**
   * Alter Audit Info objects such that any Audit Info objects that have newer statuses are set to
   * an older status that can be read by the remote CE.
   * @param deploymentAuditInfo - list of objects to be checked for potential status changes.
   * @param remoteAppianVersion - Appian version of remote CE
   */
  void normalizeAuditInfoStatus(List<DeploymentAuditInfo> deploymentAuditInfo, AppianVersion remoteAppianVersion) {

    // Each record is changed in place. The list itself is neither replaced nor resized.
    deploymentAuditInfo.stream().forEach((auditInfo)-> {
      Deployment.Status status = auditInfo.getDeploymentStatus();

      // The version that introduced the record's current status is the lowest remote version that
      // can read it.
      AppianVersion oldestSupportedVersion = status.getIntroducedAppianVersion();

      // Statuses the remote already knows are left alone. Only a remote older than the status's
      // introducing version triggers the fallback walk.
      if (isRemoteOlderAppianVersion(remoteAppianVersion, oldestSupportedVersion)) {
        Deployment.Status fallbackStatus = status;

        //Loop through statuses until we find one that's understood by the remote CE.
        while (fallbackStatus.getFallbackStatus() != null && isRemoteOlderAppianVersion(remoteAppianVersion, fallbackStatus.getIntroducedAppianVersion())) {
          // Steps to the next fallback while the current status is still too new and has a
          // fallback. For example, take status A (introduced 23.2) with fallback B (introduced
          // 22.4) and a remote at 23.1. A is too new, so the walk moves to B. B is readable, so it
          // stops. If the chain runs out first, its last status is used.
          fallbackStatus = fallbackStatus.getFallbackStatus();
        }

        // Overwrites the record's status with the first readable status found, or with the chain's
        // last status.
        auditInfo.setDeploymentStatus(fallbackStatus);
      }
    });
  }

  /**
   * Compares major, then minor only. Remote 22.4 against 23.1 gives true. Remote 23.1 against 23.1
   * gives false, so an equal version counts as supported. 23.3 against 23.1 gives false.
   */
  static boolean isRemoteOlderAppianVersion(AppianVersion remoteAppianVersion, AppianVersion oldestSupportedVersion) {
    return remoteAppianVersion.getMajor() < oldestSupportedVersion.getMajor() ||
    (remoteAppianVersion.getMajor() == oldestSupportedVersion.getMajor() && remoteAppianVersion.getMinor() < oldestSupportedVersion.getMinor());
  }

  @Override
  public List<DeploymentAuditInfo> processHttpResponse(HttpResponse response) throws IOException {
    // A non-200 reply returns this list still empty.
    List<DeploymentAuditInfo> deploymentAuditInfoList = new ArrayList<>();
    if(response.getStatusLine().getStatusCode() == HttpServletResponse.SC_OK) {
      try (InputStream resultStream = response.getEntity().getContent()) {
        List<DeploymentAuditInfo> marshalledAuditInfoList = deploymentVersionedTransitMarshaller.unmarshalMessageTypeFromInputStream(DeploymentMessageType.GET_AUDIT_INFO, resultStream);
        for (DeploymentAuditInfo marshalledAuditInfo : marshalledAuditInfoList) {
          // Each decoded record is copied field by field into a new object. Only these six fields
          // are carried over, and any other field keeps the no-argument constructor's value.
          DeploymentAuditInfo deploymentAuditInfo = new DeploymentAuditInfo();
          deploymentAuditInfo.setDeploymentStatus(marshalledAuditInfo.getDeploymentStatus());
          deploymentAuditInfo.setTimeStamp(marshalledAuditInfo.getTimeStamp());
          deploymentAuditInfo.setDeploymentDetailsUrl(marshalledAuditInfo.getDeploymentDetailsUrl());
          deploymentAuditInfo.setAuditUuid(marshalledAuditInfo.getAuditUuid());
          deploymentAuditInfo.setUuid(marshalledAuditInfo.getUuid());
          deploymentAuditInfo.setDeploymentType(marshalledAuditInfo.getDeploymentType());
          deploymentAuditInfoList.add(deploymentAuditInfo);
        }
      }
    }
    return deploymentAuditInfoList;
  }
}
