/*
 * Runs one sequence in a single console session: set the application's post-deployment process to
 * model 6 with parameter amount, read it back, list the parameters of two process models, show
 * that another user's attempt changes nothing, clear the model, then try an unknown app and an
 * unknown model. Each reply is parsed as a JSON object by result, and the logins matter because
 * the console keeps the last one.
 */
package com.torneno.designdeployments.functions.postDeployment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.host.Main;
import com.torneno.host.TestEnvironment;

/** Setting, reading and clearing an application's post-deployment process at the source console. */
class PostDeploymentFunctionsTest {
  /**
   * The application's uuid already wrapped in quotes, ready to be placed in a command.
   */
  private static final String EXPENSES = "\"8c2f41d0-5a7e-4b39-9d61-0c4f7e2a1002\"";

  @Test
  void upsertThenReadBackThenClear() {
    Main console = TestEnvironment.console();
    console.execute("login admin");
    assertTrue(result(console, "dpl_upsertPostDeploymentProcessReaction(" + EXPENSES + ", 6, \"amount\")")
        .get("success").getAsBoolean());
    JsonObject process = result(console, "dpl_postDeployment_getPostDeploymentProcess(" + EXPENSES + ")")
        .getAsJsonObject("value");
    assertEquals(6, process.get("processModelId").getAsInt());
    assertEquals("amount", process.get("paramName").getAsString());
    // Only parameters of type Deployment are offered.
    assertEquals("[\"deployment\"]",
        console.execute("dpl_postDeployment_getProcessParams(\"3e9b7c12-84d5-4f0a-b6c3-71d2e5f80105\")").replaceAll("\\s", ""));
    assertEquals("[]", console.execute("dpl_postDeployment_getProcessParams(\"3e9b7c12-84d5-4f0a-b6c3-71d2e5f80205\")")
        .replaceAll("\\s", ""));
    assertEquals("[]", console.execute("dpl_postDeployment_getProcessParams(\"\")").replaceAll("\\s", ""));

    // An editor of the application may not change it; nothing is saved.
    console.execute("login dana.designer");
    assertTrue(result(console, "dpl_upsertPostDeploymentProcessReaction(" + EXPENSES + ", null, null)").get("error")
        .getAsString().contains("privileges"));
    console.execute("login admin");
    assertEquals(6, result(console, "dpl_postDeployment_getPostDeploymentProcess(" + EXPENSES + ")")
        .getAsJsonObject("value").get("processModelId").getAsInt());

    // Passing null as the model with a parameter name still clears both fields, as the reads that
    // follow show.
    assertTrue(result(console, "dpl_upsertPostDeploymentProcessReaction(" + EXPENSES + ", null, \"amount\")")
        .get("success").getAsBoolean());
    process = result(console, "dpl_postDeployment_getPostDeploymentProcess(" + EXPENSES + ")").getAsJsonObject("value");
    assertTrue(process.get("processModelId").isJsonNull());
    assertTrue(process.get("paramName").isJsonNull());

    assertFalse(result(console, "dpl_postDeployment_getPostDeploymentProcess(\"no-such-app\")").get("success").getAsBoolean());
    // An unknown model id 99 is refused with success false.
    assertFalse(result(console, "dpl_upsertPostDeploymentProcessReaction(" + EXPENSES + ", 99, \"x\")").get("success")
        .getAsBoolean());
  }

  /**
   * The console must print a JSON object here; an error text makes parsing fail the test.
   */
  private static JsonObject result(Main console, String command) {
    return JsonParser.parseString(console.execute(command)).getAsJsonObject();
  }
}
