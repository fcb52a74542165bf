/*
 * Checks the details-tab functions at the source console. Two tests work on fixed inspect records
 * and a success map; the others rely on the shared deployment from TwoEnvironments.deployment, an
 * export made with aos_export, or a new deployment sent with a plugin key. List replies are
 * compared after removing the whitespace or line breaks the console prints between items.
 */
package com.torneno.designdeployments.functions.tab.details;

import static com.torneno.designdeployments.functions.TwoEnvironments.run;
import static com.torneno.designdeployments.functions.TwoEnvironments.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torneno.designdeployments.functions.TwoEnvironments;

/** The details-tab functions at the source console, on deployments made to the target. */
class DetailsFunctionsTest {
  /**
   * Three records: an interface, a record type marked CHANGED with rank 3, and a content item,
   * whose uuids line up with the keys of SUCCESS.
   */
  private static final String RECORDS = "[type!InspectBaseResult(uuid: \"u1\", name: \"Form\", type: type!Interface), "
      + "type!InspectBaseResult(uuid: \"u2\", name: \"Customer\", type: type!RecordType, changeStatus: \"CHANGED\", "
      + "changeStatusRank: 3), type!InspectBaseResult(uuid: \"u3\", name: \"Item\", type: type!ContentItem)]";
  /**
   * u1 maps to false and u2 to true, and u3 is left out, so the records cover a failed, an
   * imported and an absent case.
   */
  private static final String SUCCESS = "{\"u1\": false, \"u2\": true}";

  @Test
  void overwriteInspectBaseResultsMarksEachRecord() {
    JsonArray records = run("dpl_tab_details_overwriteInspectBaseResults(" + RECORDS + ", " + SUCCESS + ")").getAsJsonArray();
    // Per record, icon info as index plus label, change status and rank: failed u1 becomes
    // NotImported and absent u3 Unavailable, both with UNKNOWN and rank 5, while u2 keeps CHANGED
    // and 3.
    String[][] expected = {{"0_NotImported", "UNKNOWN", "5"}, {"1_Record Type", "CHANGED", "3"}, {"2_Unavailable", "UNKNOWN", "5"}};
    for (int i = 0; i < expected.length; i++) {
      JsonObject r = records.get(i).getAsJsonObject();
      assertEquals(expected[i][0], r.get("iconInfo").getAsString());
      assertEquals(expected[i][1], r.get("changeStatus").getAsString());
      assertEquals(expected[i][2], r.get("changeStatusRank").getAsString());
    }
    // Binding by keyword in the opposite order gives the same records.
    assertEquals(records, run("dpl_tab_details_overwriteInspectBaseResults(successDictionary: " + SUCCESS
        + ", inspectBaseResults: " + RECORDS + ")"));
    assertEquals("[]", text("dpl_tab_details_overwriteInspectBaseResults([], {})").replaceAll("\\s", ""));
  }

  @Test
  void objectTypesOfTheRecordsWithTheFilterLabels() {
    String call = "dpl_tab_details_getObjectTypesImpl(" + RECORDS + ", " + SUCCESS + ", ";
    // With true, failed u1 is listed as Not imported; with false it keeps its type name Interface;
    // u3 is Unavailable in both cases.
    assertEquals("[\"Record Type\",\"Not imported\",\"Unavailable\"]", text(call + "true)").replaceAll("\\s*\n\\s*", ""));
    assertEquals("[\"Interface\",\"Record Type\",\"Unavailable\"]", text(call + "false)").replaceAll("\\s*\n\\s*", ""));
  }

  @Test
  void functionsOfAnOutgoingDeployment() throws Exception {
    String uuid = TwoEnvironments.deployment();
    String dto = "dpl_tab_details_getDeployment(\"" + uuid + "\")";
    JsonObject deployment = run(dto).getAsJsonObject();
    assertEquals("OUTGOING", deployment.get("type").getAsString());
    assertEquals("COMPLETED", deployment.get("status").getAsString());
    assertEquals(TwoEnvironments.APP_UUID, deployment.getAsJsonArray("deploymentApplications").get(0).getAsJsonObject()
        .get("uuid").getAsString());
    // An unknown uuid gets the same privileges message as a deployment the caller may not see.
    assertTrue(text("dpl_tab_details_getDeployment(\"no-such-deployment\")").contains("sufficient privileges"));

    assertEquals("\"Ada Admin\"", text("dpl_tab_details_getDisplayNameOfDeploymentRequester(" + dto + ")"));
    assertEquals("null", text("dpl_tab_details_getDeploymentReview(" + dto + ")")); // review skipped on the target
    // The comparison ignores case: ADMIN matches the requester admin, while a null dto gives an
    // error text.
    assertEquals("\"SAME\"", text("dpl_tab_details_compareApproverAndRequesterUsers(\"ADMIN\", " + dto + ")"));
    assertTrue(text("dpl_tab_details_compareApproverAndRequesterUsers(\"admin\", null)").startsWith("error:"));
    long id = deployment.get("id").getAsLong();
    // The check takes the deployment's numeric id, not its uuid, and a role name: the
    // administrator holds it and an owner does not.
    assertEquals("true", text("dpl_tab_details_checkSecurity(" + id + ", \"ADMINISTRATOR\")"));
    assertEquals("false", text("dpl_tab_details_checkSecurity(" + id + ", \"OWNER\")"));
    // The known uuid gets its application name; the unknown one keeps the entry at the same
    // position in the second list, keep.
    assertEquals("[\"Expense Reports\",\"keep\"]", text("dpl_tab_details_getDeploymentAppNames([\"" + TwoEnvironments.APP_UUID
        + "\", \"x\"], [\"old\", \"keep\"])").replaceAll("\\s*\n\\s*", ""));
    assertEquals("null", text("dpl_tab_details_getPublishedDeploymentPortals(\"" + uuid + "\")"));
    // No plugins were sent with this deployment, so no plugin zip can be downloaded.
    assertEquals("false", text("dpl_tab_details_isPluginZipFileDownloadable(" + dto + ")"));

    // The reviewer of the target by its uuid there; an unknown user has no name.
    assertEquals("\"Rita Reviewer\"", text("dpl_tab_details_getRemoteUser(2, \"c63e2b80-4daf-4a7c-9e95-3b2f4a5d6003\")"));
    // An unknown remote user gives null, not an error.
    assertEquals("null", text("dpl_tab_details_getRemoteUser(remoteEnvId: 2, uuid: \"no-such-user\")"));
  }

  @Test
  void simplifiedInspectResultsOfAnExportLog() {
    String co = "8c2f41d0-5a7e-4b39-9d61-0c4f7e2a1001";
    // Exports one application to get an export log document, whose id feeds the simplified
    // inspect.
    long log = run("aos_export([\"" + co + "\"], \"CO export\", \"\")").getAsJsonObject().getAsJsonObject("value")
        .get("exportLogDocumentId").getAsLong();
    JsonObject objects = run("dpl_tab_details_getSimplifiedInspectBaseResults(" + log + ", \"OUTGOING\")").getAsJsonObject();
    assertTrue(objects.getAsJsonObject("successDictionary").get(co).getAsBoolean());
    StringBuilder types = new StringBuilder();
    objects.getAsJsonArray("inspectBaseResults").forEach(r -> types.append(r.getAsJsonObject().getAsJsonObject("type")
        .get("name").getAsString()).append(';'));
    // The types are joined with semicolons and checked as a prefix, so more types may follow.
    assertTrue(types.toString().startsWith("Application;Interface;Expression Rule;Constant;Record Type;Process Model;"),
        types.toString());
    // The other type value gives null for the same log.
    assertEquals("null", text("dpl_tab_details_getSimplifiedInspectBaseResults(" + log
        + ", \"OUTGOING_MANUAL_ADMIN_SETTINGS\")"));
  }

  @Test
  void pluginZipOfADeploymentWithAPlugin() throws Exception {
    long doc = TwoEnvironments.uploadPackage(1);
    // Sent with one plugin key so that a plugin zip exists for this deployment.
    String uuid = run("dpl_app_sendDesignDeploymentRequest(targetEnvironmentId: 2, patchFileId: " + doc
        + ", deploymentName: \"EXP with pdf\", deploymentDesc: \"\", appUuid: \"" + TwoEnvironments.APP_UUID
        + "\", appName: \"Expense Reports\", hasExportErrors: false, pluginsKeyList: [\"com.example.pdf-tools\"])")
        .getAsJsonObject().get("deploymentUuid").getAsString();
    String dto = "dpl_tab_details_getDeployment(\"" + uuid + "\")";
    assertEquals("true", text("dpl_tab_details_isPluginZipFileDownloadable(" + dto + ")"));
    File file = Files.createTempFile("plugins-", ".zip").toFile();
    file.deleteOnExit();
    // The console command writes the zip to the given path and prints a file name built from the
    // deployment name.
    assertTrue(text("plugins-zip " + uuid + " " + file.getAbsolutePath()).startsWith("EXP with pdf-plugins.zip"));
    try (ZipFile zip = new ZipFile(file)) {
      assertTrue(zip.stream().anyMatch(e -> e.getName().startsWith("com.example.pdf-tools")));
    }
    // A dto holding only the uuid, without its plugins, reads false even for this deployment.
    assertEquals("false", text("dpl_tab_details_isPluginZipFileDownloadable(type!DeploymentDto(uuid: \"" + uuid + "\"))"));
    assertTrue(text("plugins-zip no-such-deployment " + file.getAbsolutePath()).startsWith("error:"));
  }
}
