/*
 * Checks the grid functions of the deployments tab: application suggestions and lookups, and the
 * deployment history query for outgoing and incoming rows. VISIBLE supplies the paired lists of
 * visible app uuids and names that several functions take as two arguments. The outgoing test sets
 * the source's stored status back through DeploymentService, then checks that the history query
 * brings it up to date from the target, so it depends on the shared deployment having completed
 * there.
 */
package com.torneno.designdeployments.functions.tab.grids;

import static com.torneno.designdeployments.functions.TwoEnvironments.APP_UUID;
import static com.torneno.designdeployments.functions.TwoEnvironments.run;
import static com.torneno.designdeployments.functions.TwoEnvironments.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.torneno.designdeployments.functions.TwoEnvironments;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.host.TestEnvironment;

/** The grid functions of the deployments tab at the source console. */
class GridsFunctionsTest {
  private static final String CO = "8c2f41d0-5a7e-4b39-9d61-0c4f7e2a1001";
  /**
   * Uuids and names in the same order, placed into calls as two separate list arguments.
   */
  private static final String VISIBLE = "[\"" + CO + "\", \"" + APP_UUID + "\"], [\"Customer Onboarding\", \"Expense Reports\"]";

  @Test
  void applicationsOfTheGrids() throws Exception {
    // A deployment of Expense Reports must exist so that its prefix counts as previously deployed.
    TwoEnvironments.deployment();
    // The search REP matches only Expense Reports, with its uuid as identifier; an empty search
    // gives a total count of zero.
    JsonObject suggestions = run("dpl_tab_grids_applicationSuggestions(\"REP\", " + VISIBLE + ", [\"CO\", \"EXP\"])")
        .getAsJsonObject();
    assertEquals("[\"Expense Reports\"]", suggestions.get("data").toString());
    assertEquals("[\"" + APP_UUID + "\"]", suggestions.get("identifiers").toString());
    assertEquals(0, run("dpl_tab_grids_applicationSuggestions(\"\", " + VISIBLE + ", [\"CO\", \"EXP\"])").getAsJsonObject()
        .get("totalCount").getAsInt());
    assertEquals("Expense Reports", run("dpl_tab_grids_getApplicationsByUuids([\"" + APP_UUID + "\"])").getAsJsonObject()
        .get(APP_UUID).getAsString());
    assertTrue(run("dpl_tab_grids_getVisiblePreviouslyDeployedApps()").getAsJsonObject().get("appPrefixList").toString()
        .contains("EXP"));
    assertTrue(run("dpl_tab_grids_getVisibleApplications()").getAsJsonObject().get("appUuidList").toString()
        .contains(APP_UUID));
    assertEquals("\"24.3\"", text("dpl_tab_grids_getAppianVersion()"));
  }

  @Test
  void outgoingHistoryRefreshesStatusesFromTheTarget() throws Exception {
    String uuid = TwoEnvironments.deployment();
    DeploymentService deployments = TestEnvironment.source().getBean(DeploymentService.class);
    deployments.updateDeploymentStatus(uuid, Deployment.Status.IN_PROGRESS); // an update the source has not had yet
    String query = "dpl_tab_grids_queryDeploymentHistory(type!Query(logicalExpression: type!LogicalExpression("
        + "operator: \"AND\", filters: [type!QueryFilter(field: \"type\", operator: \"=\", value: \"OUTGOING\"), "
        + "type!QueryFilter(field: \"uuid\", operator: \"=\", value: \"" + uuid + "\")]), pagingInfo: type!PagingInfo("
        + "startIndex: 1, batchSize: 10, sort: [type!SortInfo(field: \"createdTs\", ascending: false)])), false, true, "
        + VISIBLE + ")";
    // OUTGOING rows are filtered by uuid with paging from index 1, newest first; the flags false
    // and true precede the visible lists.
    JsonObject page = run(query).getAsJsonObject();
    assertEquals(1, page.get("totalCount").getAsInt());
    JsonObject row = page.getAsJsonArray("data").get(0).getAsJsonObject();
    // The row reads COMPLETED and the stored status is COMPLETED again, so the query writes the
    // target's status back to the source.
    assertEquals("COMPLETED", row.get("status").getAsString());
    assertEquals("Ada Admin", row.getAsJsonObject("user").get("displayName").getAsString());
    assertEquals(Deployment.Status.COMPLETED, deployments.get(uuid).getStatus());
    // Filtering on an unknown field gives an error text.
    assertTrue(text(query.replace("\"uuid\"", "\"size\"")).startsWith("error:"));
  }

  @Test
  void incomingHistoryWithReviewProperties() {
    String uuid = java.util.UUID.randomUUID().toString();
    // Creates an INCOMING row directly at the source, so no target deployment is involved.
    run("dpl_test_createDeployment(type!DeploymentHistoryViewDto(uuid: \"" + uuid + "\", name: \"Incoming EXP\", "
        + "type: \"INCOMING\", apps: [type!DeploymentApplication(name: \"Expense Reports\", uuid: \"" + APP_UUID + "\")]))");
    JsonObject page = run("dpl_tab_grids_queryDeploymentHistory(query: type!Query(filter: type!QueryFilter(field: "
        + "\"uuid\", operator: \"=\", value: \"" + uuid + "\"), pagingInfo: type!PagingInfo(startIndex: 1, batchSize: 5)), "
        + "isIncoming: true, includeReviewProperties: true, visibleAppUuids: [\"" + APP_UUID + "\"], visibleAppNames: "
        + "[\"Expense Reports\"])").getAsJsonObject();
    JsonObject row = page.getAsJsonArray("data").get(0).getAsJsonObject();
    assertEquals("Incoming EXP", row.get("name").getAsString());
    assertEquals("INCOMING", row.get("type").getAsString());
    // The created row has no reviewer, so the reviewer property is null.
    assertTrue(row.get("reviewerUser").isJsonNull());
  }
}
