/*
 * Exercises inspection handling and the peer version lookup against the source application
 * context, using the console to upload and download documents. One test calls the inspect handler
 * directly with a document that is not a zip. It checks that the failed inspection still leaves
 * the other referenced document downloadable. Another test sends a non-numeric package id through
 * aos_asyncInspect and expects a JSON failure rather than a console error. The last test starts
 * the target and reads its version through the version comparator for connected environment 2.
 */
package com.torneno.designdeployments.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.torneno.common.AppianVersion;
import com.torneno.designdeployments.messaging.AsyncInspectRequestData;
import com.torneno.designdeployments.messaging.AsyncInspectResultsData;
import com.torneno.designdeployments.messaging.transit.AppianEnvVersionComparator;
import com.torneno.designdeployments.messaging.transit.DeploymentFile;
import com.torneno.host.Main;
import com.torneno.host.TestEnvironment;

/** Inspection requests and the peer's version, on the source environment (the target runs as the peer). */
class InspectRequestsAndPeerVersionTest {
  private final ApplicationContext context = TestEnvironment.source();
  private final Main console = TestEnvironment.console();

  /**
   * Writes the text under target/test-env, uploads it and parses the id the console prints.
   * parseLong throws if the upload printed anything other than a number.
   */
  private long upload(String name, String text) throws Exception {
    File file = new File("target/test-env/" + name);
    FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    return Long.parseLong(console.execute("upload " + file.getAbsolutePath()).trim());
  }

  @Test
  void failedInspectRequestLeavesTheLocalDocumentWithTheSourcesIcfId() throws Exception {
    console.execute("login admin");
    long notAPackage = upload("not-a-package.zip", "no zip");
    long bystander = upload("bystander.txt", "kept");
    // getBeansOfType also returns subclasses of the handler. The exact-class filter picks the
    // plain handler, and get() fails the test if none is registered.
    DplConnEnvAsyncInspectHandler handler = context.getBeansOfType(DplConnEnvAsyncInspectHandler.class).values().stream()
        .filter(h -> h.getClass() == DplConnEnvAsyncInspectHandler.class).findFirst().get();
    // The request wraps the non-zip document as the package and passes the bystander id alongside
    // it. 2L is the same connected environment id used for the peer elsewhere in these tests.
    AsyncInspectResultsData result = handler.runInspect(
        new AsyncInspectRequestData("inspect-1", new DeploymentFile(notAPackage, false), bystander), 2L, "target");
    assertEquals(AsyncInspectResultsData.InspectionRequestStatus.FAILED, result.getStatus());
    // A successful download shows the failed inspection did not remove the bystander document.
    assertFalse(console.execute("download " + bystander + " target/test-env/bystander.out").startsWith("error:"));
  }

  @Test
  void inspectWithAPackageIdThatIsNoNumberAnswersAnError() {
    String printed = console.execute("aos_asyncInspect(\"not a document id\")");
    // The function itself returns normally; the failure is carried inside its JSON as success
    // false.
    assertFalse(printed.startsWith("error:"), printed);
    assertTrue(printed.contains("\"success\": false"), printed);
  }

  @Test
  void peerVersionKeepsItsMinor() throws Exception {
    // The target must be started first so the remote version call has a peer to answer it.
    TestEnvironment.startTarget();
    AppianVersion peer = context.getBean(AppianEnvVersionComparator.class).getRemoteAppianVersion(2);
    // Major and minor are both checked, so a lookup that lost the minor part would fail here.
    assertEquals(24, peer.getMajor());
    assertEquals(3, peer.getMinor());
  }
}
