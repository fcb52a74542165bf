/*
 * Starts the source environment once through TestEnvironment.source() and checks two things.
 * First, the Spring context holds beans that provide the listed function names, reaction keys and
 * connected-environments handler base paths. Second, the console parses and runs commands and
 * reports mistakes. Names are gathered into sorted sets from the FunctionSupplier,
 * ReactionFunction and ConnectedEnvironmentsHandler beans. assertContainsAll then reports the
 * missing names together in one failure. Only containment is checked, so beans beyond the lists
 * never fail the test. The console test runs a function in both plain and "sys!" form, a reaction,
 * a task, an unknown function and an unclosed call.
 */
package com.torneno.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.torneno.connectedenvironments.handler.ConnectedEnvironmentsHandler;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.reaction.ReactionFunction;

/** The whole module starts in one context and the console reaches it. */
class StartTest {
  @Test
  void contextHoldsEveryFunctionReactionAndHandler() {
    // The first call in the JVM builds the context and starts its server; later calls reuse it.
    ApplicationContext context = TestEnvironment.source();
    Set<String> functions = new TreeSet<>();
    for (FunctionSupplier supplier : context.getBeansOfType(FunctionSupplier.class).values()) {
      // Function keys are Id objects; only their getName part is collected.
      supplier.getFunctions().keySet().stream().map(Id::getName).forEach(functions::add);
    }
    Set<String> reactions = new TreeSet<>();
    // Reactions are collected by their key.
    context.getBeansOfType(ReactionFunction.class).values().forEach(r -> reactions.add(r.getKey()));
    Set<String> handlers = new TreeSet<>();
    // Handlers are collected by base path, which may hold a colon as in "dod:inspect".
    context.getBeansOfType(ConnectedEnvironmentsHandler.class).values().forEach(h -> handlers.add(h.getBasePath()));

    // Checks containment, not equality, so functions added later do not break this test.
    assertContainsAll(functions, "dpl_api_areDeploymentsPendingReview", "deployment", "isCEMajorVersionMatch",
        "dpl_app_calcPluginChangeStatus", "dpl_app_canLegallyDeployToAppianVersion", "dpl_app_getObjectTypeFilterChoices",
        "dpl_app_getErrorFunction", "dpl_app_inspectConnectedEnvironment", "dpl_app_doesEnvAcceptDeployments",
        "dpl_app_doesEnvPermitDeploymentDdls", "dpl_app_doesEnvPermitPlugins", "dpl_app_getAuditInfoFromAllEnvs",
        "dpl_app_getEnvAcceptDeploymentsMap", "dpl_app_getFolderForDdlStorage", "dpl_app_getMaxDdlUploadSizeMB",
        "dpl_app_getRemotePluginVersions", "dpl_app_getAsyncInspectFeatureId", "dpl_app_filterIaType",
        "dpl_app_pluginKeyToReferenceObject", "dpl_app_sendDesignDeploymentRequest", "dpl_app_sendDesignDeploymentReuse",
        "dpl_postDeployment_getPostDeploymentProcess", "dpl_postDeployment_getProcessParams",
        "dpl_tab_details_getDeployment", "dpl_tab_details_getDeploymentReview",
        "dpl_tab_details_getDisplayNameOfDeploymentRequester", "dpl_tab_details_reviewDeployment",
        "dpl_readInspectResultsWrapperFunction", "dpl_tab_details_checkSecurity",
        "dpl_tab_details_getSimplifiedInspectBaseResults", "dpl_tab_details_getDeploymentAppNames",
        "dpl_tab_details_overwriteInspectBaseResults", "dpl_tab_details_getObjectTypesImpl",
        "dpl_tab_details_getPublishedDeploymentPortals", "dpl_tab_details_isPluginZipFileDownloadable",
        "dpl_tab_details_compareApproverAndRequesterUsers", "dpl_tab_details_getRemoteUser",
        "dpl_tab_grids_applicationSuggestions", "dpl_tab_grids_getApplicationsByUuids",
        "dpl_tab_grids_getVisiblePreviouslyDeployedApps", "dpl_tab_grids_queryDeploymentHistory",
        "dpl_tab_grids_getVisibleApplications", "dpl_tab_grids_getAppianVersion", "dpl_test_createDeployment",
        "dpl_test_clearAllDeployments", "dpl_test_createProcessModelDraft", "dpl_util_doDeploymentZipsExist",
        "dpl_util_isIncomingDeployment", "dpl_util_isManualDeployment", "dpl_util_isExternalDeployment",
        "dpl_util_isTerminal", "dpl_util_isManualAdminDeploymentWithoutPackage",
        "dpl_util_getAdminSettingsDocIdFromDeployment", "dpl_ix_queryRemoteInspectResults",
        "dpl_ix_queryManualInspectResults", "prtl_portalMonitoringViewConnectedEnvironmentsFunction",
        "prtl_portalErrorLogsMonitoringViewConnectedEnvironmentsFunction");
    // The reaction keys include the import, export and inspect ones alongside those the reactions
    // test calls.
    assertContainsAll(reactions, "aos_asyncImport", "aos_asyncExport", "aos_asyncInspect",
        "dpl_upsertPostDeploymentProcessReaction", "dpl_clearDeploymentsPendingReviewCache",
        "dpl_deploymentReviewMetricsReaction", "dpl_writeInspectResultsWrapper", "dpl_api_updateIcfInDeployment",
        "dpl_deploymentExportErrorForInspectMetricsReaction");
    // Both "dodInspect" and "dod:inspect" must be present as separate base paths.
    assertContainsAll(handlers, "deploymentRequest", "deploymentStatus", "deploymentUpdate",
        "deploymentAreDeploymentsTrusted", "deploymentDdlsPermitted", "deploymentPluginsPermitted",
        "deploymentPluginVersion", "deploymentGetAuditInfo", "deploymentUuidToUsername", "deploymentUuidToUsernameBatch",
        "deploymentUuidToUserEmail", "deploymentUserUuidToDisplayName", "deploymentUuidToStatus",
        "dodAsyncInspectMultipart", "dodAsyncInspect", "dodInspect", "dod:inspect", "deploymentAsyncInspectResults",
        "rdoComparisonStatus", "portalsMonitoringInformation", "portalsErrorLogs", "portalsErrorLogsDownload");
  }

  @Test
  void consoleRunsFunctionReactionTaskAndReportsMistakes() {
    Main console = TestEnvironment.console();
    // Console output is trimmed before it is compared.
    assertEquals("true", console.execute("dpl_util_isTerminal(\"COMPLETED\")").trim());
    // The "sys!" prefixed form reaches the same function.
    assertEquals("false", console.execute("sys!dpl_util_isTerminal(\"IN_PROGRESS\")").trim());
    // The reaction must print something; its exact text is not checked.
    assertTrue(console.execute("dpl_clearDeploymentsPendingReviewCache()").trim().length() > 0);
    // The task command runs APPLICATION_PACKAGES for the app uuid the import test uses; its full
    // output is the failure message.
    String packages = console.execute("task APPLICATION_PACKAGES(\"8c2f41d0-5a7e-4b39-9d61-0c4f7e2a1001\")");
    assertTrue(packages.contains("processed"), packages);
    // An unknown function prints a line starting "error:".
    assertTrue(console.execute("nosuch_fn(1)").startsWith("error:"));
    // A missing closing parenthesis is reported as an "error:" line rather than thrown.
    assertTrue(console.execute("dpl_util_isTerminal(\"COMPLETED\"").startsWith("error:"));
  }

  private static void assertContainsAll(Set<String> actual, String... expected) {
    // removeAll leaves exactly the expected names absent from actual, and the TreeSet prints them
    // sorted.
    Set<String> missing = new TreeSet<>(List.of(expected));
    missing.removeAll(actual);
    assertTrue(missing.isEmpty(), "missing: " + missing);
  }
}
