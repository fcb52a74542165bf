/*
 * Checks the api functions through the source console. Each call goes through TwoEnvironments.run
 * or text, which start the target, log in as admin and execute one command; run also parses the
 * printed JSON and fails on an "error:" reply. The deployment test reads the shared deployment
 * that TwoEnvironments.deployment makes once and polls until COMPLETED, so the status, object
 * counts and ids are only checked after that wait.
 */
package com.torneno.designdeployments.functions.api;

import static com.torneno.designdeployments.functions.TwoEnvironments.run;
import static com.torneno.designdeployments.functions.TwoEnvironments.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.torneno.designdeployments.functions.TwoEnvironments;
import com.torneno.host.TestEnvironment;

/** The api functions at the source console, against a deployment made to the target. */
class ApiFunctionsTest {
  @Test
  void deploymentGivesEveryPropertyOfAnOutgoingDeployment() throws Exception {
    // The same uuid serves every test that asks for it, and is made again only when a status query
    // for it returns an error text, for example after every deployment was cleared.
    String uuid = TwoEnvironments.deployment();
    String call = "deployment(\"" + uuid + "\", \"";
    assertEquals("[2]", run(call + "applications\")").toString());
    // For an outgoing deployment made at the source, both auditUuid and uuid equal the
    // deployment's own uuid.
    for (String same : new String[] {"auditUuid", "uuid"}) {
      assertEquals(uuid, run(call + same + "\")").getAsString());
    }
    assertEquals("EXP constants", run(call + "name\")").getAsString());
    assertEquals("Three limits", run(call + "description\")").getAsString());
    assertEquals("COMPLETED", run(call + "status\")").getAsString());
    assertEquals("Application", run(call + "packageType\")").getAsString());
    assertEquals("NOT_APPLICABLE", run(call + "decision\")").getAsString());
    assertEquals("admin", run(call + "requester\")").getAsString());
    assertEquals("Source", run(call + "source\")").getAsString());
    assertEquals("target", run(call + "target\")").getAsString());
    assertEquals(4, run(call + "objectsDeployed\")").getAsInt()); // the application and its three constants
    assertEquals(0, run(call + "objectsFailed\")").getAsInt());
    assertEquals("[]", run(call + "databaseScriptsIds\")").toString());
    assertTrue(run(call + "logId\")").getAsLong() > 0);
    assertTrue(run(call + "objectsPackageId\")").getAsLong() > 0);
    for (String none : new String[] {"reviewer", "reviewerComment", "customizationFileId", "pluginsPackageId"}) {
      assertTrue(run(call + none + "\")").isJsonNull(), none);
    }
    // Keywords bind as positions do; an unknown property and an unknown deployment are refused.
    assertEquals("\"COMPLETED\"", text("deployment(property: \"status\", deploymentUuid: \"" + uuid + "\")"));
    // A property outside the known set gives an error text rather than a value, so text is used
    // here because run would throw.
    assertTrue(text(call + "size\")").contains("is not available"));
    // An unknown uuid answers with the same privileges message as a deployment the caller may not
    // see.
    assertTrue(text("deployment(\"no-such-deployment\", \"name\")").contains("sufficient privileges"));
    // Under another user the property is refused for lack of permission; admin logs in again
    // afterwards so the console is left as the other tests expect it.
    TestEnvironment.console().execute("login rita.reviewer");
    assertTrue(TestEnvironment.console().execute(call + "applications\")").contains("permission"));
    TestEnvironment.console().execute("login admin");
  }

  @Test
  void isCEMajorVersionMatchComparesWithTheTargetsVersion() {
    assertEquals("true", text("isCEMajorVersionMatch(2)"));
    assertEquals("true", text("isCEMajorVersionMatch(envId: 2)"));
    // An id with no environment behind it gives an error text, not false.
    assertTrue(text("isCEMajorVersionMatch(99)").startsWith("error:"));
  }

  @Test
  void areDeploymentsPendingReviewTakesNoArgument() {
    // Because run parses the output as JSON, the answer must be a JSON boolean; any argument at
    // all is refused.
    JsonElement answer = run("dpl_api_areDeploymentsPendingReview()");
    assertTrue(answer.getAsJsonPrimitive().isBoolean());
    assertTrue(text("dpl_api_areDeploymentsPendingReview(1)").startsWith("error:"));
  }
}
