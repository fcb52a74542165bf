/*
 * Runs manual and external export, import and inspect flows through the source console and checks
 * their JSON answers. Commands go through run, which logs in as admin first. json additionally
 * asserts the output is a JSON object and parses it. upload builds packages on the fly as zips
 * holding one application entry plus the requested number of constants, so every expected object
 * count is objects + 1. Long-running work is polled: finished re-reads a deployment until it
 * leaves IN_PROGRESS, and the inspect and cache queries loop until a result appears.
 */
package com.torneno.designdeployments.ix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.host.DesignObjectStore;
import com.torneno.host.TestEnvironment;

/** Manual and external export, import and inspect at the source console. */
class ExportImportInspectTest {
  /**
   * Both constants are passed where an application uuid is expected: to the export commands and to
   * getObjectsOfApplication.
   */
  private static final String CO = "8c2f41d0-5a7e-4b39-9d61-0c4f7e2a1001";
  private static final String EXP = "8c2f41d0-5a7e-4b39-9d61-0c4f7e2a1002";

  /**
   * Package-visible so other tests in this package can call it. Logging in every time keeps each
   * command independent of prior console state.
   */
  static String run(String command) {
    TestEnvironment.console().execute("login admin");
    return TestEnvironment.console().execute(command).trim();
  }

  /**
   * The assertion message includes the command and its output, so a console error shows up as
   * itself rather than as a parse exception.
   */
  static JsonObject json(String command) {
    String out = run(command);
    assertTrue(out.startsWith("{"), command + " -> " + out);
    return JsonParser.parseString(out).getAsJsonObject();
  }

  /** The deployment once it has reached a final status. */
  static JsonObject finished(String uuid) throws InterruptedException {
    // Polls at most 150 times with 200 ms sleeps, about 30 seconds, before failing. Any status
    // other than IN_PROGRESS counts as final, failures included.
    for (int i = 0; i < 150; i++) {
      JsonObject d = json("dpl_tab_details_getDeployment(\"" + uuid + "\")");
      String status = d.get("status").getAsString();
      if (!status.equals("IN_PROGRESS")) {
        return d;
      }
      Thread.sleep(200);
    }
    throw new AssertionError("The deployment " + uuid + " did not finish");
  }

  /** Uploads a package of a new application holding {@code objects} new constants; returns its document id. */
  static String upload(String appUuid, int objects) throws Exception {
    // createTempFile picks a unique name, so repeated uploads never collide.
    File zip = File.createTempFile("pkg-", ".zip");
    zip.deleteOnExit();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      // The application entry comes first. With the constants, the package holds objects + 1
      // entries, which the inspection counts below rely on.
      entry(out, "application/" + appUuid + ".xml", "<application><name>App " + appUuid + "</name><uuid>" + appUuid
          + "</uuid></application>");
      for (int i = 0; i < objects; i++) {
        // Fresh uuids make every constant new to the environment.
        String uuid = UUID.randomUUID().toString();
        entry(out, "content/" + uuid + ".xml", "<object><uuid>" + uuid + "</uuid><type>Constant</type><name>C" + i
            + "</name><version>1</version><application>" + appUuid + "</application></object>");
      }
    }
    // The console prints the new document's id, returned as text so it can be spliced straight
    // into commands.
    return run("upload " + zip.getAbsolutePath());
  }

  private static void entry(ZipOutputStream out, String name, String xml) throws Exception {
    out.putNextEntry(new ZipEntry(name));
    out.write(xml.getBytes(StandardCharsets.UTF_8));
    out.closeEntry();
  }

  /**
   * Joins each success result's changeStatus with spaces in result order; for example, three new
   * objects give "NEW NEW NEW".
   */
  static String statuses(JsonObject inspect) {
    StringBuilder s = new StringBuilder();
    for (JsonElement r : inspect.getAsJsonObject("value").getAsJsonArray("successResults")) {
      s.append(r.getAsJsonObject().get("changeStatus").getAsString()).append(' ');
    }
    return s.toString().trim();
  }

  @Test
  void asyncExportGoesThroughTheManualExportTopicAndRecordsItsPackage() throws Exception {
    // The answer carries the deployment uuid right away, but the export finishes later, hence the
    // wait in finished.
    String uuid = json("aos_asyncExport([\"" + CO + "\"], \"B1\", \"test\")").get("deploymentUuid").getAsString();
    JsonObject d = finished(uuid);
    assertEquals("COMPLETED", d.get("status").getAsString());
    // The expected count is the application's stored objects plus one.
    int objects = 1 + DesignObjectStore.get().getObjectsOfApplication(CO).size();
    assertEquals(objects, d.getAsJsonObject("exportDetails").get("numSuccess").getAsInt());
    assertEquals(0, d.getAsJsonObject("exportDetails").get("numFailed").getAsInt());
    // The package is the deployment's: it inspects as the environment's own objects.
    assertEquals(("NOT_CHANGED " .repeat(objects)).trim(), statuses(json("aos_asyncInspect(" + d.get("patchDocId") + ")")));
    // An empty uuid list is answered with success false rather than a console error.
    assertFalse(json("aos_asyncExport([], \"none\")").get("success").getAsBoolean());
  }

  @Test
  void packageInspectsAsNewThenAsyncImportThenNotChanged() throws Exception {
    // Two constants plus the application give the three results expected next.
    String pkg = upload(UUID.randomUUID().toString(), 2);
    assertEquals("NEW NEW NEW", statuses(json("aos_asyncInspect(" + pkg + ")")));
    // isAsync true means the import runs in the background, so its outcome is read through
    // finished.
    JsonObject started = json("aos_asyncImport(" + pkg + ", null, null, \"B2\")");
    assertTrue(started.get("isAsync").getAsBoolean());
    assertEquals("COMPLETED", finished(started.get("deploymentUuid").getAsString()).get("status").getAsString());
    // After the import, the same package compares unchanged against what the environment holds.
    assertEquals("NOT_CHANGED NOT_CHANGED NOT_CHANGED", statuses(json("aos_asyncInspect(" + pkg + ")")));
    // A null package id is reported as INVALID_PACKAGE inside the JSON, not as a console error.
    assertEquals("INVALID_PACKAGE", json("aos_asyncImport(null)").get("error").getAsString());
  }

  @Test
  void largePackageInspectsInTheBackgroundAndAnInvalidOneFails() throws Exception {
    // 101 constants plus the application make 102 objects. That is enough for the inspection to be
    // answered asynchronously with an id to query.
    JsonObject started = json("aos_asyncInspect(" + upload(UUID.randomUUID().toString(), 101) + ")");
    assertTrue(started.get("isAsync").getAsBoolean());
    String query = "dpl_ix_queryManualInspectResults(\"" + started.get("asyncInspectId").getAsString() + "\")";
    String result = run(query);
    // Polls at most 100 times at 200 ms; the printed text null means no result is available yet.
    for (int i = 0; i < 100 && result.equals("null"); i++) {
      Thread.sleep(200);
      result = run(query);
    }
    JsonObject value = JsonParser.parseString(result).getAsJsonObject().getAsJsonObject("value");
    assertEquals(102, value.get("numNew").getAsInt());
    // An unknown inspect id also prints null.
    assertEquals("null", run("dpl_ix_queryManualInspectResults(\"no-such-inspect\")"));

    File bad = File.createTempFile("bad-", ".zip");
    bad.deleteOnExit();
    // upload accepts a file that is not a zip; only the inspection reports it as INVALID_PACKAGE.
    java.nio.file.Files.writeString(bad.toPath(), "not a zip");
    assertEquals("INVALID_PACKAGE", json("aos_asyncInspect(" + run("upload " + bad.getAbsolutePath()) + ")").get("error").getAsString());
  }

  @Test
  void externalDeploymentTaskImportsThroughTheInspectTopic() throws Exception {
    String app = UUID.randomUUID().toString();
    // The task answer nests the created deployment, and its uuid is polled until the deployment
    // finishes.
    JsonObject task = json("task EXTERNAL_DEPLOYMENT(name: \"B4\", packageDocId: " + upload(app, 1) + ")");
    assertEquals("COMPLETED", finished(task.getAsJsonObject("deployment").get("uuid").getAsString()).get("status").getAsString());
    // The fresh application holding exactly one object shows the package's constant was imported.
    assertEquals(1, DesignObjectStore.get().getObjectsOfApplication(app).size());
    // Without a name the task fails at the console.
    assertTrue(run("task EXTERNAL_DEPLOYMENT(description: \"no name\")").startsWith("error:"));
  }

  @Test
  void externalExportAndExternalInspectTasks() throws Exception {
    // Task answers wrap a results array. Its first entry holds the export's own taskStatus and a
    // nested results object with the deployment uuid.
    JsonObject export = json("task EXTERNAL_EXPORT(\"\", [\"" + EXP + "\"], \"B5\")").getAsJsonArray("results").get(0).getAsJsonObject();
    assertEquals("COMPLETED", export.get("taskStatus").getAsString());
    JsonObject d = finished(export.getAsJsonObject("results").get("deploymentUuid").getAsString());
    assertEquals("OUTGOING_FROM_EXTERNAL_SYSTEM", d.get("type").getAsString());
    assertEquals(1 + DesignObjectStore.get().getObjectsOfApplication(EXP).size(),
        d.getAsJsonObject("exportDetails").get("numSuccess").getAsInt());
    // With only an empty first argument the task reports processed false.
    assertFalse(json("task EXTERNAL_EXPORT(\"\")").get("processed").getAsBoolean());

    // The inspect task answers with a task id, and its results are read from the document cache.
    String taskId = json("task EXTERNAL_INSPECT(" + upload(UUID.randomUUID().toString(), 1) + ")").get("taskId").getAsString();
    JsonArray cached = null;
    // Polls at most 100 times at 200 ms. The cached entry stays JSON null until the task has
    // stored a COMPLETED result.
    for (int i = 0; i < 100; i++) {
      JsonElement r = json("task QUERY_DOCUMENT_CACHE(\"" + taskId + "\")").getAsJsonArray("results").get(0);
      if (r.isJsonObject() && r.getAsJsonObject().get("taskStatus").getAsString().equals("COMPLETED")) {
        cached = r.getAsJsonObject().getAsJsonObject("results").getAsJsonObject("value").getAsJsonArray("successResults");
        break;
      }
      Thread.sleep(200);
    }
    // The application plus one constant give two results, and the second is expected to be NEW.
    assertEquals(2, cached.size());
    assertEquals("NEW", cached.get(1).getAsJsonObject().get("changeStatus").getAsString());
    assertTrue(json("task QUERY_DOCUMENT_CACHE(\"no-such-task\")").getAsJsonArray("results").get(0).isJsonNull());

    // Lists the packages of the application; the first package's objectCount must equal the number
    // of object uuids the store records for it.
    JsonObject packages = json("task APPLICATION_PACKAGES(\"" + CO + "\")").getAsJsonArray("results").get(0).getAsJsonObject();
    JsonObject release = packages.getAsJsonArray("packageDataResults").get(0).getAsJsonObject();
    assertEquals(DesignObjectStore.get().getPackage(release.get("uuid").getAsString()).objectUuids.size(),
        release.get("objectCount").getAsInt());
  }
}
