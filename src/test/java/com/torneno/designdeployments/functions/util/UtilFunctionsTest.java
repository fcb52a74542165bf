/*
 * Drives the deployment util functions through the source console and compares their printed
 * output with expected text. Every call goes through run, which logs in as admin first, so no test
 * depends on the console state another test left behind. The predicate cases are table-driven
 * pairs of expression and expected output. Failures are recognized by the console's "error:"
 * prefix rather than by an exception.
 */
package com.torneno.designdeployments.functions.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import com.torneno.host.TestEnvironment;

/** The util functions at the source console, computed from their arguments. */
class UtilFunctionsTest {
  /**
   * Logging in before each command keeps the helper independent of earlier console state. trim
   * removes surrounding whitespace so results compare as bare values such as "true".
   */
  private static String run(String command) {
    TestEnvironment.console().execute("login admin");
    return TestEnvironment.console().execute(command).trim();
  }

  @Test
  void typeAndStatusPredicates() {
    // Each row is {expression, expected printed value}. The rows mix positional arguments with
    // named ones (type:, status:).
    String[][] cases = {
        {"dpl_util_isIncomingDeployment(\"INCOMING_MANUAL\")", "true"},
        {"dpl_util_isIncomingDeployment(type: \"OUTGOING\")", "false"},
        {"dpl_util_isManualDeployment(\"INCOMING_MANUAL_ADMIN_SETTINGS\")", "true"},
        {"dpl_util_isManualDeployment(\"INCOMING_FROM_EXTERNAL_SYSTEM\")", "false"},
        {"dpl_util_isExternalDeployment(\"OUTGOING_FROM_EXTERNAL_SYSTEM\")", "true"},
        {"dpl_util_isExternalDeployment(\"OUTGOING_MANUAL\")", "false"},
        {"dpl_util_isTerminal(\"REVERTED_WITH_ERRORS\")", "true"},
        {"dpl_util_isTerminal(status: \"PENDING_REVIEW\")", "false"},
        {"dpl_util_isManualAdminDeploymentWithoutPackage(\"OUTGOING_MANUAL_ADMIN_SETTINGS\")", "true"},
        {"dpl_util_isManualAdminDeploymentWithoutPackage(\"INCOMING_MANUAL\")", "false"}};
    for (String[] c : cases) {
      // The expression doubles as the assertion message, so a failure names its row.
      assertEquals(c[1], run(c[0]), c[0]);
    }
    // An unknown status and a missing argument both surface as console errors, not as false.
    assertTrue(run("dpl_util_isTerminal(\"DONE\")").startsWith("error:"));
    assertTrue(run("dpl_util_isIncomingDeployment()").startsWith("error:"));
  }

  @Test
  void adminSettingsDocIdIsThePatchOfAnAdminSettingsDeploymentElseTheSecondaryPatch() {
    String fn = "dpl_util_getAdminSettingsDocIdFromDeployment(type!DeploymentDto(";
    // The admin-settings type answers patchDocId. The next case, a manual type that carries a
    // package, answers secondaryPatchDocId instead.
    assertEquals("10", run(fn + "type: \"INCOMING_MANUAL_ADMIN_SETTINGS\", patchDocId: 10))"));
    assertEquals("11", run(fn + "type: \"INCOMING_MANUAL\", patchDocId: 10, secondaryPatchDocId: 11))"));
    assertEquals("null", run(fn + "type: \"OUTGOING\", patchDocId: 10, secondaryPatchDocId: -2147483648))"));
    // A null deployment prints null rather than an error.
    assertEquals("null", run("dpl_util_getAdminSettingsDocIdFromDeployment(null)"));
  }

  @Test
  void zipsExistOnlyForStoredDocuments() throws Exception {
    File zip = Files.createTempFile("package-", ".zip").toFile();
    zip.deleteOnExit();
    // Uploading an empty temp file is enough to create a stored document, and the console prints
    // its id.
    String id = run("upload " + zip.getAbsolutePath());
    // The answer is a list in argument order: the uploaded id exists and 987654, never created,
    // does not. Whitespace is stripped so the layout of the printed list does not matter.
    assertEquals("[true,false]", run("dpl_util_doDeploymentZipsExist([" + id + ", 987654])").replaceAll("\\s", ""));
  }
}
