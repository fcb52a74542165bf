package com.torneno.designdeployments.ix;

import static com.torneno.designdeployments.functions.TwoEnvironments.run;
import static com.torneno.designdeployments.functions.TwoEnvironments.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.designdeployments.functions.TwoEnvironments;

/** A long-running inspection on the target: its results come back to the source and are read once. */
class QueryRemoteInspectResultsTest {
  @Test
  void resultsOfALongRunningInspectionOnTheTarget() throws Exception {
    long doc = TwoEnvironments.uploadPackage(101); // more objects than the target inspects at once
    JsonObject started = run("dpl_app_inspectConnectedEnvironment(2, " + doc + ")").getAsJsonObject();
    assertEquals("ASYNC_INSPECT_IN_PROGRESS", started.get("inspectRunningResult").getAsString());
    String query = "dpl_ix_queryRemoteInspectResults(\"" + started.get("inspectResultId").getAsString() + "\", 2)";
    long deadline = System.currentTimeMillis() + 60_000;
    String out;
    while ((out = text(query)).equals("null")) {
      assertTrue(System.currentTimeMillis() < deadline, "No inspection results came back");
      Thread.sleep(250);
    }
    JsonObject value = JsonParser.parseString(out).getAsJsonObject().getAsJsonObject("value");
    assertEquals(102, value.getAsJsonArray("successResults").size()); // the application and its constants
    assertEquals("null", text(query)); // read once; the target is still there
    assertEquals("DISCONNECTED", run("dpl_ix_queryRemoteInspectResults(inspectId: \"x\", connectedEnvId: 99)")
        .getAsJsonObject().get("error").getAsString());
  }
}
