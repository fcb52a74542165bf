/*
 * Checks the test-support functions at the source console. The local run logs in as admin before
 * each command and returns the trimmed text; unlike TwoEnvironments.run it neither parses nor
 * fails on errors. The first test creates two deployments from different dto types and then clears
 * every deployment of the source, the shared one of other tests included, which
 * TwoEnvironments.deployment makes again when its status query errors. The second test edits a
 * process model draft and reads the draft's parameters through ProcessDesignService.
 */
package com.torneno.designdeployments.functions.test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.host.TestEnvironment;
import com.torneno.suiteapi.process.ProcessDesignService;
import com.torneno.suiteapi.process.ProcessVariable;

/** The test functions at the source console. */
class TestFunctionsTest {
  /**
   * Fixed uuids let the created deployments be read back and then shown gone after the clear.
   */
  private static final String ONE = "7e57de91-0000-4000-8000-000000000001";
  private static final String TWO = "7e57de91-0000-4000-8000-000000000002";

  private static String run(String command) {
    TestEnvironment.console().execute("login admin");
    return TestEnvironment.console().execute(command).trim();
  }

  private static JsonObject deployment(String uuid) {
    return JsonParser.parseString(run("dpl_tab_details_getDeployment(\"" + uuid + "\")")).getAsJsonObject();
  }

  @Test
  void createDeploymentFromEitherDtoAndClearThemAll() {
    // A DeploymentDto without a patch document (the unset id), as a caller builds it.
    assertEquals("true", run("dpl_test_createDeployment(type!DeploymentDto(uuid: \"" + ONE + "\", name: \"Made one\", "
        + "deploymentPlugins: [type!DeploymentPluginDto(key: \"com.example.pdf-tools\", changeStatus: \"NEW\")]))"));
    // The created DeploymentDto becomes an INCOMING, COMPLETED deployment with no patch document
    // that keeps its plugin's change status.
    JsonObject one = deployment(ONE);
    assertEquals("INCOMING", one.get("type").getAsString());
    assertEquals("COMPLETED", one.get("status").getAsString());
    assertTrue(one.get("patchDocId").isJsonNull());
    assertEquals("NEW", one.getAsJsonArray("deploymentPlugins").get(0).getAsJsonObject().get("changeStatus").getAsString());

    // A history row with a pending review: the REVIEWED event waits.
    assertEquals("true", run("dpl_test_createDeployment(deployment: type!DeploymentHistoryViewDto(uuid: \"" + TWO
        + "\", name: \"Made two\", type: \"OUTGOING\", status: \"PENDING_REVIEW\", apps: [type!DeploymentApplication("
        + "name: \"Expense Reports\", uuid: \"8c2f41d0-5a7e-4b39-9d61-0c4f7e2a1002\")]), includePendingReviewEvent: true)"));
    JsonObject two = deployment(TWO);
    assertEquals("OUTGOING", two.get("type").getAsString());
    assertEquals("PENDING_REVIEW", two.get("status").getAsString());
    assertEquals("Expense Reports", two.getAsJsonArray("deploymentApplications").get(0).getAsJsonObject().get("name").getAsString());
    // A plain map is refused as a deployment.
    assertTrue(run("dpl_test_createDeployment({\"uuid\": \"x\"})").startsWith("error:"));

    // After the clear both uuids answer with the privileges message, as unknown deployments do.
    assertEquals("true", run("dpl_test_clearAllDeployments()"));
    assertTrue(run("dpl_tab_details_getDeployment(\"" + ONE + "\")").contains("sufficient privileges"));
    assertTrue(run("dpl_tab_details_getDeployment(\"" + TWO + "\")").contains("sufficient privileges"));
  }

  @Test
  void createProcessModelDraftAppendsOrReplacesTheDraftsParameters() throws Exception {
    String pm = "3e9b7c12-84d5-4f0a-b6c3-71d2e5f80205";
    String call = "dpl_test_createProcessModelDraft(\"" + pm + "\", ";
    // With the trailing true the parameter is added after the draft's two existing ones; without
    // it, the draft holds only the new parameter.
    assertEquals("6", run(call + "\"released\", type!Deployment, true)"));
    assertEquals("[amount, submitter, released]", draftParameters(pm));
    run(call + "processParameterName: \"only\", processParameterTypeId: type!Text)");
    assertEquals("[only]", draftParameters(pm));
    // A draft is not published: the published parameters stay as they were.
    assertEquals("[]", run("dpl_postDeployment_getProcessParams(\"" + pm + "\")").replaceAll("\\s", ""));
    // An unknown model uuid gives an error text.
    assertTrue(run("dpl_test_createProcessModelDraft(\"no-such-model\", \"x\", type!Text)").startsWith("error:"));
  }

  /**
   * Reads the model by uuid from the source's ProcessDesignService and returns the names of its
   * parameter variables, in order, as a list's string form.
   */
  private static String draftParameters(String pmUuid) throws Exception {
    ProcessDesignService processes = TestEnvironment.source().getBean(ProcessDesignService.class);
    return Arrays.stream(processes.getProcessModelByUuid(pmUuid).getVariables()).filter(ProcessVariable::isParameter)
        .map(ProcessVariable::getName).collect(Collectors.toList()).toString();
  }
}
