/*
 * Exercises the app functions at the source console: ones that compute only from their arguments,
 * plugin helpers, and ones that contact the target environment 2 for trust, permissions, plugin
 * versions, audit info and inspection. Most calls go through TwoEnvironments.run or text; two
 * plugin helpers are instead looked up among the source's FunctionSupplier beans and evaluated
 * directly with Value arguments through function and eval. The inspection test restarts the target
 * with more handlers switched off on each pass and reads the target's environment log to see which
 * handler answered.
 */
package com.torneno.designdeployments.functions.app;

import static com.torneno.designdeployments.functions.TwoEnvironments.run;
import static com.torneno.designdeployments.functions.TwoEnvironments.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.core.ValueJson;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.designdeployments.functions.TwoEnvironments;
import com.torneno.ix.IxFolder;
import com.torneno.host.TestEnvironment;

/** The app functions: local ones, and those that ask the target over HTTP (the trust check among them). */
class AppFunctionsTest {
  @Test
  void localFunctionsComputeFromTheirArguments() {
    // Source 2.1.0 against target 1.4.0 differs, giving CHANGED with rank 3; further down, an
    // empty target version gives NEW and equal versions give NOT_CHANGED.
    assertEquals("{\"changeStatus\":\"CHANGED\",\"changeStatusRank\":3}",
        run("dpl_app_calcPluginChangeStatus(\"2.1.0\", \"1.4.0\")").toString());
    // Keyword arguments bind by name, so giving them in the opposite order yields the same object.
    assertEquals(run("dpl_app_calcPluginChangeStatus(\"2.1.0\", \"1.4.0\")"),
        run("dpl_app_calcPluginChangeStatus(targetVersion: \"1.4.0\", sourceVersion: \"2.1.0\")"));
    assertEquals("NEW", run("dpl_app_calcPluginChangeStatus(\"2.1.0\", \"\")").getAsJsonObject()
        .get("changeStatus").getAsString());
    assertEquals("NOT_CHANGED", run("dpl_app_calcPluginChangeStatus(\"2.1.0\", \"2.1.0\")").getAsJsonObject()
        .get("changeStatus").getAsString());
    // A newer and an older version string give true and false, and null gives false rather than an
    // error.
    assertEquals("true", text("dpl_app_canLegallyDeployToAppianVersion(\"24.3.0.1\")"));
    assertEquals("false", text("dpl_app_canLegallyDeployToAppianVersion(\"19.1.0.0\")"));
    assertEquals("false", text("dpl_app_canLegallyDeployToAppianVersion(null)"));
    // Four inputs yield two choices, constant first and report second, while "x" yields none; a
    // null list gives an empty list.
    JsonArray choices = run("dpl_app_getObjectTypeFilterChoices([\"reportType\", \"constant\", \"processReport\", \"x\"])")
        .getAsJsonArray();
    assertEquals(2, choices.size());
    assertEquals("constant", choices.get(0).getAsJsonObject().get("choiceValue").getAsString());
    assertEquals("report", choices.get(1).getAsJsonObject().get("choiceValue").getAsString());
    assertEquals("[]", run("dpl_app_getObjectTypeFilterChoices(null)").toString());
    // A known error code is returned as it is, and an unknown one gives an error text.
    assertEquals("DESIGN_DEPLOYMENT_DISABLED", run("dpl_app_getErrorFunction(\"DESIGN_DEPLOYMENT_DISABLED\")").getAsString());
    assertTrue(text("dpl_app_getErrorFunction(\"NOPE\")").startsWith("error:"));
    // The folder for DDL storage is the source's IxFolder bean, compared by id.
    assertEquals(TestEnvironment.source().getBean(IxFolder.class).getId().longValue(),
        run("dpl_app_getFolderForDdlStorage()").getAsLong());
    assertEquals(10, run("dpl_app_getMaxDdlUploadSizeMB()").getAsInt());
    assertEquals("dodAsyncInspect", run("dpl_app_getAsyncInspectFeatureId()").getAsString());
  }

  @Test
  void pluginFunctionsFilterTypesAndMapKeysToObjects() throws Exception {
    // The function is called directly because its argument is a typed list of variants built in
    // Java; of the folder value and the string, only the folder's id 7 is kept.
    Value folder = Type.FOLDER.valueOf(7);
    Value kept = eval("dpl_app_filterIaType", Type.LIST_OF_VARIANT.valueOf(new com.torneno.core.data.Variant[] {
        com.torneno.core.data.Variant.toVariant(folder), com.torneno.core.data.Variant.toVariant(Type.STRING.valueOf("x"))}));
    assertEquals("[7]", ValueJson.toJson(kept));
    // The one rule has two plugin children; the result is keyed by plugin key, and the barcode key
    // lists just that rule.
    JsonArray objects = run("dpl_app_pluginKeyToReferenceObject([{\"uuid\": \"rule-1\", \"id\": 5, \"children\": "
        + "[{\"uuid\": \"com.example.pdf-tools\"}, {\"uuid\": \"com.example.barcode\"}]}])").getAsJsonObject()
        .getAsJsonArray("com.example.barcode");
    assertEquals("rule-1", objects.get(0).getAsJsonObject().get("uuid").getAsString());
    assertEquals(1, objects.size());
  }

  @Test
  void trustAndPermissionChecksAskTheTarget() {
    // Environment 2 is the started target and accepts deployments; id 7 answers false instead of
    // an error.
    assertEquals("true", text("dpl_app_doesEnvAcceptDeployments(2)"));
    assertEquals("false", text("dpl_app_doesEnvAcceptDeployments(7)"));
    assertEquals("true", text("dpl_app_doesEnvPermitDeploymentDdls(2)"));
    assertEquals("true", text("dpl_app_doesEnvPermitPlugins(2)"));
    // Only the enabled environment 2 appears in the map, keyed by its id as a string.
    assertEquals("{\"2\":true}",
        run("dpl_app_getEnvAcceptDeploymentsMap([{\"id\": 2, \"enabled\": true}, {\"id\": 7, \"enabled\": false}])").toString());
    // Keys the target does not have are dropped, so only the installed plugin remains; an empty
    // key list gives an empty object.
    JsonObject versions = run("dpl_app_getRemotePluginVersions(2, [\"com.example.pdf-tools\", \"no.such.plugin\"])")
        .getAsJsonObject();
    assertEquals(List.of("com.example.pdf-tools"), List.copyOf(versions.keySet()));
    assertEquals("{}", run("dpl_app_getRemotePluginVersions(2, [])").toString());
  }

  @Test
  void auditInfoJoinsTheSourceAndTheTargetDeployment() throws Exception {
    String uuid = TwoEnvironments.deployment();
    // Both arguments are the same deployment's uuid; the source's OUTGOING entry comes first
    // without a url, then the target's INCOMING entry, whose url ends with the uuid.
    JsonArray info = run("dpl_app_getAuditInfoFromAllEnvs(\"" + uuid + "\", \"" + uuid + "\")").getAsJsonArray();
    assertEquals(2, info.size(), info.toString());
    JsonObject source = info.get(0).getAsJsonObject();
    JsonObject target = info.get(1).getAsJsonObject();
    assertEquals("OUTGOING", source.get("type").getAsString());
    assertTrue(source.get("isOriginalOutgoingDeployment").getAsBoolean());
    assertTrue(source.get("url").isJsonNull());
    assertEquals("target", target.get("environmentName").getAsString());
    assertEquals("INCOMING", target.get("type").getAsString());
    assertEquals("COMPLETED", target.get("status").getAsString());
    assertTrue(target.get("url").getAsString().endsWith(uuid));
    // The placeholder audit uuid with an empty second argument gives an empty list rather than an
    // error.
    assertEquals("[]", run("dpl_app_getAuditInfoFromAllEnvs(\"UNSPECIFIED_AUDIT_UUID\", \"\")").toString());
  }

  @Test
  void inspectUsesEveryMechanismOfThePeer() throws Exception {
    // Multipart async, answered at once for a small package ...
    long small = TwoEnvironments.uploadPackage(2);
    // The two-constant package is answered at once, its counts under value.
    JsonObject inline = run("dpl_app_inspectConnectedEnvironment(envId: 2, exportZipId: " + small + ", shouldSaveZip: true)")
        .getAsJsonObject().getAsJsonObject("value");
    assertEquals(2, inline.get("numNew").getAsInt(), inline.toString());
    // ... queued for a large one, its results pushed back to the source and read once.
    long large = TwoEnvironments.uploadPackage(101);
    // The 101-constant package is queued instead; its result id is then polled every 250 ms for up
    // to 30 seconds until the pushed results are no longer null.
    JsonObject queued = run("dpl_app_inspectConnectedEnvironment(2, " + large + ", true)").getAsJsonObject();
    assertEquals("ASYNC_INSPECT_IN_PROGRESS", queued.get("inspectRunningResult").getAsString());
    String query = "dpl_ix_queryRemoteInspectResults(\"" + queued.get("inspectResultId").getAsString() + "\", 2)";
    JsonElement pushed = run(query);
    for (long deadline = System.currentTimeMillis() + 30_000; pushed.isJsonNull(); pushed = run(query)) {
      assertTrue(System.currentTimeMillis() < deadline, "no results pushed");
      Thread.sleep(250);
    }
    assertEquals(101, pushed.getAsJsonObject().getAsJsonObject("value").get("numNew").getAsInt());
    // Peers of older releases: without the multipart handler the legacy async one answers, without either the
    // synchronous dodInspect, and without that dod:inspect.
    List<String> newestFirst = List.of("dodAsyncInspectMultipart", "dodAsyncInspect", "dodInspect", "dod:inspect");
    // Switched-off features accumulate: pass one disables only the multipart handler, pass two
    // adds the legacy async one, pass three also dodInspect, so the handler expected each time is
    // the next one in the list.
    Map<String,String> olderPeer = new HashMap<>();
    for (int i = 1; i < newestFirst.size(); i++) {
      olderPeer.put("ce.features." + newestFirst.get(i - 1), "off");
      TestEnvironment.startTarget(Map.copyOf(olderPeer));
      String handler = newestFirst.get(i);
      // After the restart admin logs in again, and the command is run on the console directly so
      // that the JSON is parsed here.
      TestEnvironment.console().execute("login admin");
      JsonObject result = JsonParser.parseString(TestEnvironment.console().execute(
          "dpl_app_inspectConnectedEnvironment(2, " + small + ", true)")).getAsJsonObject();
      // The package holds the application and its two constants, three objects, whichever handler
      // answers.
      assertEquals(3, result.getAsJsonObject("value").get("numExpected").getAsInt(), handler + ": " + result);
      // The target's log records which handler served the request; the path is relative to the
      // working directory.
      String log = Files.readString(Path.of("target/test-env/target/data/environment.log"));
      assertTrue(log.contains("request " + handler + " from"), handler);
    }
    // An unknown environment gives an error result, not an exception.
    assertTrue(text("dpl_app_inspectConnectedEnvironment(7, " + small + ")").contains("not available"));
  }

  /**
   * Looks up a SYS-domain function by name across the source's FunctionSupplier beans, returning
   * it from the first supplier that holds it, and fails the test if none does.
   */
  private static Function function(String name) {
    Id id = new Id(Domain.SYS, name);
    for (FunctionSupplier supplier : TestEnvironment.source().getBeansOfType(FunctionSupplier.class).values()) {
      if (supplier.getFunctions().containsKey(id)) {
        return supplier.getFunctions().get(id);
      }
    }
    throw new AssertionError("No function " + name);
  }

  private static Value eval(String name, Value... args) throws Exception {
    // Evaluates with a fresh script context and an eval path made of the same id.
    return function(name).eval(EvalPath.of(new Id(Domain.SYS, name)), args, AppianScriptContextBuilder.init().build());
  }
}
