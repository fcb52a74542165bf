/*
 * Round-trips deployment messages through the versioned transit marshaller at each listed protocol
 * version and checks what survives. roundTrip marshals with an explicit version and then
 * unmarshals the bytes without passing one. The expected values show how newer values fall back at
 * older versions. A rejected review reads as a failed import at 1.0, and audit infos lose REVERTED
 * and the admin-settings type at lower versions. The first test starts the target and checks that
 * environment 2 resolves to the current version.
 */
package com.torneno.designdeployments.messaging.transit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.torneno.designdeployments.messaging.DeploymentAuditInfo;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.host.TestEnvironment;

/** Messages written at each protocol version a peer can negotiate read back as that version says. */
class TransitVersionsTest {
  /**
   * Ordered oldest first. The audit test relies on index 0 being 1.0 and skips it.
   */
  private static final double[] VERSIONS = {1.0, 2.0, 2.1, 2.2, 2.3, 2.4};

  @Test
  void theTargetNegotiatesTheCurrentVersion() throws Exception {
    TestEnvironment.startTarget();
    assertEquals(DeploymentVersionedTransitMarshaller.CURRENT_VERSION, marshaller().resolveConnectedEnvVersionId(2L));
  }

  @Test
  void aRejectedReviewReadsBackAtEveryVersion() {
    // Only the fields checked below are set on an otherwise default-built event.
    DeploymentEvent event = new DeploymentEvent.DeploymentEventBuilder().build();
    event.setName(DeploymentEvent.EventName.REVIEWED);
    event.setStatus(DeploymentEvent.EventStatus.REJECTED);
    event.setTimestamp(1_700_000_000_000L);
    event.setErrorCode("DESIGN_DEPLOYMENT_REJECTED");
    // Timestamp and error code must survive unchanged at every version; only name and status
    // differ.
    for (double version : VERSIONS) {
      DeploymentEvent read = roundTrip(DeploymentMessageType.STATUS, event, version);
      // Version 1 knows no rejected review: it is a failed import there.
      assertEquals(version < 2 ? "IMPORTED FAILED" : "REVIEWED REJECTED", read.getName() + " " + read.getStatus(),
          "version " + version);
      assertEquals(1_700_000_000_000L, read.getTimestamp().longValue());
      assertEquals("DESIGN_DEPLOYMENT_REJECTED", read.getErrorCode());
    }
  }

  @Test
  void auditInfoReadsBackAtEveryVersionThatCarriesIt() {
    // REVERTED and the admin-settings type are the values that change across versions in the
    // expected table.
    List<DeploymentAuditInfo> infos = new ArrayList<>(List.of(new DeploymentAuditInfo(Deployment.Status.REVERTED, 5L,
        "http://127.0.0.1/suite/design/deployments/d1", "a1", "d1", Deployment.Type.OUTGOING_MANUAL_ADMIN_SETTINGS)));
    // Indexed like VERSIONS. The null for 1.0 is never compared because the loop starts at 1. At
    // 2.0 the status reads FAILED, through 2.3 the type reads OUTGOING_MANUAL, and only 2.4 keeps
    // both values.
    String[] expected = {null, "FAILED OUTGOING_MANUAL", "REVERTED OUTGOING_MANUAL", "REVERTED OUTGOING_MANUAL",
        "REVERTED OUTGOING_MANUAL", "REVERTED OUTGOING_MANUAL_ADMIN_SETTINGS"};
    for (int i = 1; i < VERSIONS.length; i++) {
      List<DeploymentAuditInfo> read = roundTrip(DeploymentMessageType.GET_AUDIT_INFO, infos, VERSIONS[i]);
      DeploymentAuditInfo info = read.get(0);
      assertEquals(expected[i], info.getDeploymentStatus() + " " + info.getDeploymentType(), "version " + VERSIONS[i]);
      // The uuids and the timestamp come back unchanged at every version.
      assertEquals("a1 d1 5", info.getAuditUuid() + " " + info.getUuid() + " " + info.getTimeStamp());
    }
  }

  /**
   * The generic return type is inferred from the caller's variable. A message type that reads back
   * as something else fails with a ClassCastException at that assignment.
   */
  private static <T> T roundTrip(DeploymentMessageType type, Object message, double version) {
    byte[] bytes = marshaller().marshalMessageTypeToBytesForVersion(type, message, version);
    return marshaller().unmarshalMessageTypeFromInputStream(type, new ByteArrayInputStream(bytes));
  }

  /**
   * Fetched from the source context on each call, so the test keeps no marshaller state of its
   * own.
   */
  private static DeploymentVersionedTransitMarshaller marshaller() {
    return TestEnvironment.source().getBean(DeploymentVersionedTransitMarshaller.class);
  }
}
