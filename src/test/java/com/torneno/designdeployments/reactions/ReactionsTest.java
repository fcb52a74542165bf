/*
 * Calls deployment reactions and functions at the source console and checks what they print.
 * deployment() creates a fresh deployment through a test function. details() reads that deployment
 * back as JSON, so each test can see a reaction's effect on stored fields such as
 * inspectResultsWrapperDocId and icfDocId. Wrong argument counts print a line starting "error:",
 * while unknown document ids print "null" and an unknown deployment uuid prints "false".
 */
package com.torneno.designdeployments.reactions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.host.TestEnvironment;

/** The reactions of the deployments screens, activated at the source console. */
class ReactionsTest {
  /**
   * Logs in as admin before every command, so each call runs as admin whatever ran earlier; the
   * trimmed output compares directly with "true".
   */
  private static String run(String command) {
    TestEnvironment.console().execute("login admin");
    return TestEnvironment.console().execute(command).trim();
  }

  /** A deployment made by the test function; returns its uuid. */
  private static String deployment() {
    // A random uuid keeps deployments of different tests and runs apart on the shared source
    // environment.
    String uuid = UUID.randomUUID().toString();
    // The test function prints "true" once the deployment exists; its name also carries the uuid.
    assertEquals("true", run("dpl_test_createDeployment(type!DeploymentDto(uuid: \"" + uuid + "\", name: \"R " + uuid + "\"))"));
    return uuid;
  }

  private static JsonObject details(String uuid) {
    // Parses the deployment the details function prints; the tests read its id,
    // inspectResultsWrapperDocId and icfDocId.
    return JsonParser.parseString(run("dpl_tab_details_getDeployment(\"" + uuid + "\")")).getAsJsonObject();
  }

  @Test
  void cacheAndMetricsReactions() {
    assertEquals("true", run("dpl_clearDeploymentsPendingReviewCache()"));
    // The cache reaction takes no arguments, so one extra argument is an error.
    assertTrue(run("dpl_clearDeploymentsPendingReviewCache(1)").startsWith("error:"));
    assertEquals("true", run("dpl_deploymentReviewMetricsReaction()"));
    // The metrics reaction accepts a list of numbers but fails when called with no argument.
    assertEquals("true", run("dpl_deploymentExportErrorForInspectMetricsReaction([40, 40, 23, 999])"));
    assertTrue(run("dpl_deploymentExportErrorForInspectMetricsReaction()").startsWith("error:"));
  }

  @Test
  void inspectResultsWrapperWrittenThenReadWithTimestampAndTypes() {
    // The wrapper has a decimal lastInspectedOnTime and typeName "?"; reading it back gives a
    // whole-number timestamp and typeName "Constant", taken from the type uuid.
    String wrapper = "{\"lastInspectedOnTime\": 1765962000000.0, \"value\": {\"successResults\": [{\"uuid\": \"c1\", "
        + "\"name\": \"CO_MAX_RETRIES\", \"type\": {\"uuid\": \"{urn:torneno:types}Constant\"}, \"typeName\": \"?\"}]}}";
    String uuid = deployment();
    // The third argument is the deployment's id; the printed document id is then stored on that
    // deployment.
    String docId = run("dpl_writeInspectResultsWrapper(" + wrapper + ", \"R\", " + details(uuid).get("id") + ")");
    // toString keeps the number as printed, so it compares with the console's text.
    assertEquals(docId, details(uuid).get("inspectResultsWrapperDocId").toString());
    // Without a deployment id the reaction still writes a document and prints its positive id.
    assertTrue(Long.parseLong(run("dpl_writeInspectResultsWrapper(" + wrapper + ", \"R\")")) > 0);

    JsonObject read = JsonParser.parseString(run("dpl_readInspectResultsWrapperFunction(" + docId + ")")).getAsJsonObject();
    assertEquals("1765962000000", read.get("lastInspectedOnTime").toString()); // a timestamp now, no longer a decimal
    JsonObject result = read.getAsJsonObject("value").getAsJsonArray("successResults").get(0).getAsJsonObject();
    assertEquals("Constant", result.get("typeName").getAsString());
    // An unknown document id reads as "null", and writing against the unknown deployment id 987654
    // also prints "null".
    assertEquals("null", run("dpl_readInspectResultsWrapperFunction(987654)"));
    assertEquals("null", run("dpl_writeInspectResultsWrapper(" + wrapper + ", \"R\", 987654)"));
  }

  @Test
  void customizationFileAddedToAndRemovedFromADeployment() throws Exception {
    String uuid = deployment();
    File icf = Files.createTempFile("icf-", ".properties").toFile();
    icf.deleteOnExit();
    Files.writeString(icf.toPath(), "content.CO_MAX_RETRIES=5\n");
    String docId = run("upload " + icf.getAbsolutePath());
    // Prefix of the reaction's map argument; appending a document id or null and "})" completes
    // the call.
    String reaction = "dpl_api_updateIcfInDeployment({\"deploymentUuid\": \"" + uuid + "\", \"icfDocumentId\": ";
    assertEquals("true", run(reaction + docId + "})"));
    assertEquals(docId, details(uuid).get("icfDocId").toString());
    // A null document id clears icfDocId on the deployment.
    assertEquals("true", run(reaction + "null})"));
    assertTrue(details(uuid).get("icfDocId").isJsonNull());
    // Whitespace is stripped from the printed list; false shows that the uploaded document no
    // longer exists once it was removed from the deployment.
    assertEquals("[false]", run("dpl_util_doDeploymentZipsExist([" + docId + "])").replaceAll("\\s", "")); // deleted
    // An unknown deployment uuid prints "false" rather than an error line.
    assertEquals("false", run("dpl_api_updateIcfInDeployment({\"deploymentUuid\": \"no-such\", \"icfDocumentId\": 1})"));
  }
}
