/*
 * Drives two running environments end to end: the source console exports an application and sends
 * deployment requests, and the target runs them with settings changed where a case needs it. The
 * tests run in a fixed order, and the second one reuses the uuid that the first stores in a static
 * field. Helpers send commands to either console, poll until a status is final or a mail appears,
 * read events straight from the source's service bean and download the deployment log. Each check
 * compares event lists, statuses, mail text and log text against fixed values.
 */
package com.torneno.designdeployments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.host.TestEnvironment;

/**
 * The deployment pipeline between the two environments: the source console sends, the target (its
 * own process, settings changed where a job needs it) runs the pipeline and reports each step back; in one case the target
 * plays the version-1 peer that sends.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DeployAcrossEnvironmentsTest {
  /**
   * The application whose objects are exported, named in every request and written into the
   * objects that the rollback test builds.
   */
  private static final String APP = "8c2f41d0-5a7e-4b39-9d61-0c4f7e2a1001";
  /**
   * Set by order 1 and read by order 2; run on its own, order 2 gets null here.
   */
  private static String firstDeployment;

  @Test
  @Order(1)
  void deploysObjectsScriptsAndPlugInAndStartsThePostDeploymentProcess() throws Exception {
    // Every test begins by starting the target, with no settings or with the ones it needs.
    TestEnvironment.startTarget();
    // The uploads return document ids, passed in order as ddlRefIds: the table is created before
    // the row goes in.
    long create = upload("create.sql", "CREATE TABLE IF NOT EXISTS CO_CUSTOMER (ID INT PRIMARY KEY, NAME VARCHAR(100));");
    long insert = upload("insert.sql", "MERGE INTO CO_CUSTOMER KEY (ID) VALUES (1, 'Ann');");
    firstDeployment = send("CO release 3", ", dataSource: \"jdbc/BusinessData\", ddlRefIds: [" + create + ", " + insert
        + "], pluginsKeyList: [\"com.example.pdf-tools\"]");

    assertEquals("COMPLETED", finalStatus(firstDeployment));
    // Without the governance setting that order 4 uses, the review step is recorded as skipped;
    // the list must match exactly, order included.
    assertEquals(List.of("REQUESTED SUCCESSFUL", "REVIEWED SKIPPED", "PLUGIN_INSTALLED SUCCESSFUL",
        "DATABASE_UPDATED SUCCESSFUL", "IMPORTED SUCCESSFUL", "PORTAL_PUBLISHED SUCCESSFUL", "FINISHED SUCCESSFUL"),
        events(firstDeployment));
    JsonObject onTarget = target("dpl_tab_details_getDeployment(\"" + firstDeployment + "\")");
    assertEquals("COMPLETED", onTarget.get("status").getAsString());
    JsonObject app = onTarget.getAsJsonArray("deploymentApplications").get(0).getAsJsonObject();
    // A non-null process instance id on the target's application row shows that the
    // post-deployment process started.
    assertFalse(app.get("processInstanceId").isJsonNull(), "post-deployment process started: " + app);
    // The source asks environment 2 for the plug-in's version to confirm that the install happened
    // there.
    assertEquals("2.1.0", source("dpl_app_getRemotePluginVersions(2, [\"com.example.pdf-tools\"])")
        .get("com.example.pdf-tools").getAsString());
    assertMail("source", "CO release 3", "deploymentStatusCompletedMinimalTitle.jsp");

    // The log the target sent back: every step as a sentence, the scripts in order, each object imported.
    String log = deploymentLog(firstDeployment);
    // (?s) lets the dots cross line breaks, so the phrases must appear in this order anywhere in
    // the log.
    assertTrue(log.matches("(?s).*Running database script create\\.sql.*Database script insert\\.sql ran\\..*"
        + "Importing package.*CO_OnboardingForm.*CO_Customer.*imported.*Portal CO Customer Portal .*published\\..*"
        + "Post-deployment process started in .*Notified .*"), log);
  }

  @Test
  @Order(2)
  void redeploysAnEarlierDeployment() throws Exception {
    TestEnvironment.startTarget();
    // The reuse request names the original by uuid instead of sending a new export.
    String reuse = source("dpl_app_sendDesignDeploymentReuse(targetEnvironmentId: 2, originalDeploymentUuid: \""
        + firstDeployment + "\", deploymentName: \"CO release 3 again\", deploymentDesc: \"Once more\")")
        .get("deploymentUuid").getAsString();

    assertEquals("COMPLETED", finalStatus(reuse));
    assertEquals(firstDeployment, source("dpl_tab_details_getDeployment(\"" + reuse + "\")").get("reusedUuid")
        .getAsString());
    assertTrue(events(reuse).contains("DATABASE_UPDATED SUCCESSFUL"), events(reuse).toString());
    assertEquals("COMPLETED", target("dpl_tab_details_getDeployment(\"" + reuse + "\")").get("status").getAsString());
  }

  @Test
  @Order(3)
  void invalidPackageFailsTheImport() throws Exception {
    TestEnvironment.startTarget();
    // A text file named .zip is uploaded, and the three-argument send skips the export and sends
    // it as the package.
    String uuid = send(upload("broken.zip", "not a zip"), "CO broken", "");

    assertEquals("FAILED", finalStatus(uuid));
    assertTrue(events(uuid).contains("IMPORTED FAILED"), events(uuid).toString());
    assertMail("source", "CO broken", "deploymentStatusCompletedWithErrors.jsp");
    assertTrue(deploymentLog(uuid).contains("ERROR The import failed: "), deploymentLog(uuid));
  }

  @Test
  @Order(4)
  void deploymentWaitsForTheReviewerWhoApprovesOrRejects() throws Exception {
    // With governance required, the deployments stop in PENDING_REVIEW and the reviewer gets a
    // mail.
    TestEnvironment.startTarget(Map.of("governance.required", "true"));
    String approved = send("CO approved", "");
    String rejected = send("CO rejected", "");
    // This one is later rejected with null comments, so its mail is checked by subject, not by
    // comment text.
    String silent = send("CO rejected silently", "");
    assertEquals("PENDING_REVIEW", target("dpl_tab_details_getDeployment(\"" + approved + "\")").get("status")
        .getAsString());
    assertMail("target", "CO approved", "To: rita.reviewer");

    // Reviews run on the target as the reviewer, so the user logs in before the three review
    // calls.
    TestEnvironment.targetConsole("login rita.reviewer");
    assertEquals("SUCCESSFUL", review(approved, "\"Looks good\", approved: true"));
    assertEquals("REJECTED", review(rejected, "\"Not in this release\", approved: false"));
    assertEquals("REJECTED", review(silent, "null, approved: false"));

    assertEquals("COMPLETED", finalStatus(approved));
    assertEquals("REJECTED", finalStatus(rejected));
    assertEquals("REJECTED", finalStatus(silent));
    assertTrue(events(approved).contains("REVIEWED SUCCESSFUL"), events(approved).toString());
    assertMail("source", "CO rejected", "reviewerComments = Not in this release");
    assertMail("source", "CO rejected silently", "Subject: Rejected");
    assertTrue(deploymentLog(rejected).contains(" was rejected."), deploymentLog(rejected));
  }

  @Test
  @Order(5)
  void untrustedSourceIsRefused() throws Exception {
    // Environment 1 is the source, so the target refuses its direct deployments.
    TestEnvironment.startTarget(Map.of("connected.1.canSendDirectDeployment", "false"));
    JsonObject export = export("CO untrusted");
    // The refusal still returns a deployment uuid, and that deployment ends FAILED.
    JsonObject refused = source(request(export, "CO untrusted", ""));

    assertFalse(refused.get("success").getAsBoolean());
    assertEquals("DESIGN_DEPLOYMENT_DISABLED", refused.get("errorCode").getAsString());
    assertEquals("FAILED", finalStatus(refused.get("deploymentUuid").getAsString()));
  }

  @Test
  @Order(6)
  void disabledScriptsAndPlugInsFailTheirStep() throws Exception {
    TestEnvironment.startTarget(Map.of("execute.db.scripts", "false", "allow.plugin.deployments", "false"));
    String plugin = send("CO plug-in refused", ", pluginsKeyList: [\"com.example.pdf-tools\"]");
    String script = send("CO script refused", ", dataSource: \"jdbc/BusinessData\", ddlRefIds: ["
        + upload("drop.sql", "DROP TABLE CO_CUSTOMER;") + "]");

    assertEquals("FAILED", finalStatus(plugin));
    assertEquals("FAILED", finalStatus(script));
    assertTrue(events(plugin).contains("PLUGIN_INSTALLED FAILED"), events(plugin).toString());
    assertTrue(events(script).contains("DATABASE_UPDATED FAILED"), events(script).toString());
    // After the failed script step the import must not have succeeded.
    assertFalse(events(script).contains("IMPORTED SUCCESSFUL"), events(script).toString());
    assertTrue(deploymentLog(plugin).contains("The plug-in deployment failed: "), deploymentLog(plugin));
    assertTrue(deploymentLog(script).contains("The database scripts step failed: "), deploymentLog(script));
  }

  @Test
  @Order(7)
  void versionOnePeerDeploysWithoutThePlugInStep() throws Exception {
    // The target plays a peer of an older release (no deployment version advertised) and deploys to the source.
    TestEnvironment.startTarget(Map.of("ce.features.deploymentAreDeploymentsTrusted", "deploymentAreDeploymentsTrusted"));
    // Roles swap: the export is made on the target and the request is sent from it.
    JsonObject export = target("aos_export([\"" + APP + "\"], \"CO from version 1\", \"Onboarding changes\")")
        .getAsJsonObject("value");
    // The replace points the request at environment 1, the source.
    String uuid = target(request(export, "CO from version 1", "").replace("targetEnvironmentId: 2", "targetEnvironmentId: 1"))
        .get("deploymentUuid").getAsString();

    assertEquals("COMPLETED", finalStatus(uuid));
    assertEquals(1, TestEnvironment.source().getBean(DeploymentService.class).get(uuid).getVersionId().intValue());
    // No PLUGIN_INSTALLED event appears, and with no scripts the database step is skipped.
    assertEquals(List.of("REQUESTED SUCCESSFUL", "REVIEWED SKIPPED", "DATABASE_UPDATED SKIPPED", "IMPORTED SUCCESSFUL",
        "PORTAL_PUBLISHED SUCCESSFUL", "FINISHED SUCCESSFUL"), events(uuid));
    String onPeer = "dpl_tab_details_getDeployment(\"" + uuid + "\")";
    // Polls the peer every 250 ms for up to 30 s until the status sent back reaches it.
    for (long deadline = System.currentTimeMillis() + 30_000; !target(onPeer).get("status").getAsString()
        .equals("COMPLETED"); Thread.sleep(250)) {
      assertTrue(System.currentTimeMillis() < deadline, "status not back on the version-1 peer");
    }
  }

  @Test
  @Order(8)
  void importThatFailsOnTheTargetIsRolledBackAndEndsReverted() throws Exception {
    TestEnvironment.startTarget();
    File zip = Files.createTempFile("rollback", ".zip").toFile();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // Two objects, one with a version element and one without; their names come from the
      // element's length, CO_RB20 and CO_RB0.
      for (String version : List.of("<version>1</version>", "")) {
        String uuid = UUID.randomUUID().toString();
        out.putNextEntry(new ZipEntry("content/" + uuid + ".xml"));
        out.write(("<object><uuid>" + uuid + "</uuid><type>Constant</type><name>CO_RB" + version.length() + "</name>"
            + version + "<application>" + APP + "</application></object>").getBytes(StandardCharsets.UTF_8));
      }
    }
    // The console prints the uploaded file's document id.
    String uuid = send(Long.parseLong(TestEnvironment.console().execute("upload " + zip.getAbsolutePath()).trim()),
        "CO rolled back", "");

    assertEquals("REVERTED", finalStatus(uuid));
    assertEquals("REVERTED", target("dpl_tab_details_getDeployment(\"" + uuid + "\")").get("status").getAsString());
  }

  private static JsonObject source(String command) {
    // Every source command first logs in as admin, whatever an earlier command did.
    TestEnvironment.console().execute("login admin");
    String out = TestEnvironment.console().execute(command).trim();
    // Console failures print text starting with "error:", and the assertion shows the command with
    // its output.
    assertFalse(out.startsWith("error:"), command + " -> " + out);
    return JsonParser.parseString(out).getAsJsonObject();
  }

  private static JsonObject target(String command) throws Exception {
    // No login here, unlike on the source.
    String out = TestEnvironment.targetConsole(command);
    assertFalse(out.startsWith("error:"), command + " -> " + out);
    return JsonParser.parseString(out).getAsJsonObject();
  }

  private static long upload(String name, String text) throws Exception {
    // A fresh temporary directory lets the file keep exactly the given name.
    File file = new File(Files.createTempDirectory("a-job").toFile(), name);
    Files.writeString(file.toPath(), text);
    return Long.parseLong(TestEnvironment.console().execute("upload " + file.getAbsolutePath()).trim());
  }

  private static JsonObject export(String name) {
    return source("aos_export([\"" + APP + "\"], \"" + name + "\", \"Onboarding changes\")").getAsJsonObject("value");
  }

  private static String request(JsonObject export, String name, String more) {
    // The ids are written as JSON element text; a JsonNull log id becomes null in the command.
    return "dpl_app_sendDesignDeploymentRequest(targetEnvironmentId: 2, patchFileId: " + export.get("packageDocumentId")
        + ", deploymentName: \"" + name + "\", deploymentDesc: \"Onboarding changes\", exportLogRefId: "
        + export.get("exportLogDocumentId") + ", appUuid: \"" + APP + "\", appName: \"Customer Onboarding\"" + more + ")";
  }

  /** Exports the application and sends it to the target (environment 2); returns the deployment's uuid. */
  private static String send(String name, String more) {
    JsonObject response = source(request(export(name), name, more));
    // Only this form asserts success; the package-id form returns the uuid whatever the result.
    assertTrue(response.get("success").getAsBoolean(), response.toString());
    return response.get("deploymentUuid").getAsString();
  }

  private static String send(long packageDoc, String name, String more) {
    JsonObject export = new JsonObject();
    export.addProperty("packageDocumentId", packageDoc);
    // Gson stores null as JsonNull, so the request carries exportLogRefId: null.
    export.add("exportLogDocumentId", null);
    return source(request(export, name, more)).get("deploymentUuid").getAsString();
  }

  /** The status on the source once it is final (3 minutes at most). */
  private static String finalStatus(String uuid) throws InterruptedException {
    // 180,000 ms is three minutes. The console prints a quoted string; after the deadline the
    // status is returned as it is, so a deployment still pending fails its assertion with that
    // status.
    long deadline = System.currentTimeMillis() + 180_000;
    while (true) {
      String status = TestEnvironment.console().execute("deployment(\"" + uuid + "\", \"status\")").trim();
      if (!status.matches("\"(PENDING_REVIEW|IN_PROGRESS)\"") || System.currentTimeMillis() > deadline) {
        return status.replace("\"", "");
      }
      Thread.sleep(500);
    }
  }

  /** The deployment's events on the source, as "NAME STATUS". */
  private static List<String> events(String uuid) {
    DeploymentService service = TestEnvironment.source().getBean(DeploymentService.class);
    // The events come straight from the source's service bean, not through the console.
    return service.getDeploymentEventsById(service.get(uuid).getId()).stream()
        .map(e -> e.getName() + " " + e.getStatus()).collect(Collectors.toList());
  }

  private static String review(String uuid, String commentsAndApproval) throws Exception {
    // The review call needs the target's own id, looked up by the deployment's uuid.
    String id = target("dpl_tab_details_getDeployment(\"" + uuid + "\")").get("id").getAsString();
    return target("dpl_tab_details_reviewDeployment(deploymentId: " + id + ", comments: " + commentsAndApproval + ")")
        .getAsJsonObject("value").get("status").getAsString();
  }

  /** An environment wrote a mail about the deployment that holds the text (waits 30 s at most). */
  private static void assertMail(String environment, String deploymentName, String text) throws Exception {
    // Polls every 200 ms and rebuilds the text each round from every mail whose name line matches.
    long deadline = System.currentTimeMillis() + 30_000;
    StringBuilder mails = new StringBuilder();
    while (mails.indexOf(text) < 0 && System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
      mails.setLength(0);
      File[] files = new File("target/test-env/" + environment + "/data/mail").listFiles();
      // A missing mail directory lists as null and counts as no mails.
      for (File f : files == null ? new File[0] : files) {
        String mail = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
        // The trailing newline keeps "CO rejected" from matching mails about "CO rejected
        // silently".
        if (mail.contains("deploymentName = " + deploymentName + "\n")) {
          mails.append(mail);
        }
      }
    }
    assertTrue(mails.indexOf(text) >= 0, deploymentName + " mails: " + mails);
  }

  /** The deployment log on the source (the target's, once the final status came back); it reads as sentences. */
  private static String deploymentLog(String uuid) throws Exception {
    // The source records the log's document id, and the log is downloaded to a temporary file.
    String id = source("dpl_tab_details_getDeployment(\"" + uuid + "\")").get("deploymentLogDocId").getAsString();
    File file = Files.createTempFile("deployment", ".log").toFile();
    TestEnvironment.console().execute("download " + id + " " + file.getAbsolutePath());
    String log = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    // The log must hold no raw placeholders such as {0} and no message keys with these prefixes,
    // so every line was turned into text.
    assertFalse(log.matches("(?s).*(\\{\\d+}|deployAcrossEnvironments\\.|deploymentEvent\\.).*"), log);
    return log;
  }
}
