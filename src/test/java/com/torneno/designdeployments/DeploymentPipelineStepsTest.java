/*
 * Checks pipeline behaviour inside the source environment's Spring context, sharing its deployment
 * service and document manager across tests. The helper incoming builds a deployment from
 * environment 2 for one application and initializes its log, storing it with a FINISHED event only
 * when given a status. The helper script uploads a temporary SQL file as a document bound to the
 * H2 data source, and count reads that data source directly over JDBC. Each test then drives one
 * part (the resolved pipeline, the database script action, the log, the post-deployment starter)
 * and checks stored events, statuses, log text or table rows.
 */
package com.torneno.designdeployments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.naming.NameNotFoundException;

import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.torneno.designdeployments.actions.DeploymentPipelineResolverImpl;
import com.torneno.designdeployments.actions.database.DeploymentDatabaseEventActionV2;
import com.torneno.designdeployments.core.DeploymentHandlerType;
import com.torneno.designdeployments.core.DeploymentMessageSender.MessageType;
import com.torneno.designdeployments.core.DeploymentMessageToken;
import com.torneno.designdeployments.core.observer.MessageObserver.UpdateStatus;
import com.torneno.designdeployments.doc.DeploymentDocumentManager;
import com.torneno.designdeployments.exception.DeploymentDatabaseScriptException;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.designdeployments.persistence.DeploymentApp;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.designdeployments.persistence.DeploymentEvent;
import com.torneno.designdeployments.persistence.DeploymentEvent.EventName;
import com.torneno.designdeployments.postdeployprocess.ExecutePostDeployProcess;
import com.torneno.designdeployments.service.DeploymentService;
import com.torneno.host.Settings;
import com.torneno.host.TestEnvironment;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.process.ProcessDesignService;

/**
 * The rules the pipeline's steps rest on, in the source environment's own context: the version-1 pipeline, database
 * scripts on the H2 data source, the deployment log and the post-deployment process.
 */
class DeploymentPipelineStepsTest {
  /**
   * The one application of every deployment built here; the export commands and the
   * post-deployment reaction name it too, so all of them act on the same application.
   */
  private static final String APP = "8c2f41d0-5a7e-4b39-9d61-0c4f7e2a1001";
  /**
   * Serves twice: as the data source each uploaded script is bound to, and, prefixed with
   * datasource., as the settings key that count reads its JDBC URL from.
   */
  private static final String DATA_SOURCE = "jdbc/BusinessData";

  private final ApplicationContext context = TestEnvironment.source();
  private final DeploymentService service = context.getBean(DeploymentService.class);
  private final DeploymentDocumentManager documents = context.getBean(DeploymentDocumentManager.class);

  /** A version-1 peer's deployment: no plug-in step, every step done when the request returns. */
  @Test
  void versionOnePipelineFinishesWithinTheRequestWithoutPlugInStep() throws Exception {
    TestEnvironment.startTarget(); // the peer the steps report to
    // The console answers a JSON object whose value holds the ids of the package and export log
    // documents that the deployment is given next.
    JsonObject export = console("aos_export([\"" + APP + "\"], \"V1 release\", \"From an older peer\")")
        .getAsJsonObject("value");
    // A null status leaves the deployment unstored here, so storing it and its events is left to
    // the pipeline run.
    Deployment deployment = incoming("V1 release", Deployment.Type.INCOMING, null,
        script(1, "CREATE TABLE IF NOT EXISTS V1_TABLE (ID INT)"));
    deployment.setPatchFileDoc(export.get("packageDocumentId").getAsLong());
    deployment.setExportLogDocId(export.get("exportLogDocumentId").getAsLong());
    // The log is initialized only after both document ids are set, the same order the logging test
    // relies on for the export log to appear in it.
    deployment.setDeploymentLogDocId(documents.initializeDeploymentLog(deployment));
    // Version 1 is what the resolver is given to choose the pipeline without the plug-in step,
    // which the expected event list leaves out.
    deployment.setVersionId(1);

    // As the deploymentRequest handler starts it.
    DeploymentEvent requested = SpringSecurityContextHelper.runAsAdminWithException(() -> context
        .getBean(DeploymentPipelineResolverImpl.class).resolvePipelineForDeployment(deployment).execute(deployment));

    assertEquals(DeploymentEvent.EventStatus.SUCCESSFUL, requested.getStatus());
    // Events come back in stored order as name and status pairs; the review and portal steps are
    // stored as skipped, and no plug-in event appears anywhere in the list.
    assertEquals(List.of("REQUESTED SUCCESSFUL", "REVIEWED SKIPPED", "DATABASE_UPDATED SUCCESSFUL", "IMPORTED SUCCESSFUL",
        "PORTAL_PUBLISHED SKIPPED", "FINISHED SUCCESSFUL"), events(deployment.getUuid()));
    assertEquals(Deployment.Status.COMPLETED, service.get(deployment.getUuid()).getStatus());
    // Zero rows shows the script ran: had V1_TABLE not been created, the COUNT query would throw
    // instead of returning 0.
    assertEquals(0, count("V1_TABLE"));
  }

  @Test
  void scriptsOfADataSourceRunInOrderInOneTransaction() throws Exception {
    DeploymentDatabaseEventActionV2 action = context.getBean(DeploymentDatabaseEventActionV2.class);
    // The script with order 2 is passed first, yet its insert needs the table the order-1 script
    // creates, so success means the scripts ran by order id and not by argument or set order.
    Deployment ok = incoming("Scripts", Deployment.Type.INCOMING, null,
        script(2, "INSERT INTO RULES_T VALUES (7)"), script(1, "CREATE TABLE RULES_T (ID INT)"));
    // True means scripts were found and run; the no-scripts case further down answers false.
    assertTrue(action.executeDatabaseScriptsIfProvided(ok));
    assertEquals(1, count("RULES_T"));

    // Script 1 inserts into a table that exists and script 2 into one that does not, so only the
    // second can fail, and the exception must name that script's file.
    Deployment failing = incoming("Failing scripts", Deployment.Type.INCOMING, null,
        script(1, "INSERT INTO RULES_T VALUES (8)"), script(2, "INSERT INTO NO_SUCH_TABLE VALUES (1)"));
    DeploymentDatabaseScriptException e = assertThrows(DeploymentDatabaseScriptException.class,
        () -> action.executeDatabaseScriptsIfProvided(failing));
    assertTrue(e.getMessage().matches("Database script script-2-\\d+\\.sql failed\\."), e.getMessage());
    assertEquals(1, count("RULES_T"), "the first script of the failed transaction is rolled back");
    assertTrue(log(failing).contains("ERROR Database script script-2-"), log(failing));

    Deployment unknown = incoming("Unknown source", Deployment.Type.INCOMING, null, script(1, "SELECT 1"));
    // Rebinding every script to a name no data source has makes the lookup fail; the failure
    // surfaces two causes down as a NameNotFoundException, and the message gives only the script
    // count.
    unknown.getDeploymentDbScripts().forEach(s -> s.setDataSourceUuid("jdbc/Nowhere"));
    e = assertThrows(DeploymentDatabaseScriptException.class, () -> action.executeDatabaseScriptsIfProvided(unknown));
    assertTrue(e.getCause().getCause() instanceof NameNotFoundException, String.valueOf(e.getCause()));
    assertEquals("The database scripts failed (1 in the deployment).", e.getMessage());

    // With no scripts the action answers false and logs that there is nothing to run, rather than
    // throwing.
    Deployment none = incoming("No scripts", Deployment.Type.INCOMING, null);
    assertFalse(action.executeDatabaseScriptsIfProvided(none));
    assertTrue(log(none).contains("INFO No database scripts to run."), log(none));
  }

  @Test
  void deploymentLogHoldsTheExportLogAndEachMessageOnItsOwnLine() throws Exception {
    JsonObject export = console("aos_export([\"" + APP + "\"], \"Logged\", \"Log test\")").getAsJsonObject("value");
    // The log made inside incoming has no export log id yet, so a new log is initialized once the
    // id is set, and the checks read that newer document.
    Deployment deployment = incoming("Logged", Deployment.Type.INCOMING, null);
    deployment.setExportLogDocId(export.get("exportLogDocumentId").getAsLong());
    deployment.setDeploymentLogDocId(documents.initializeDeploymentLog(deployment));
    // The last argument, 2, reappears in the heading this message renders, which the final
    // assertion expects as the last line.
    documents.logDeploymentMessage("deployAcrossEnvironments.log.requestTitle", deployment.getDeploymentLogDocId(), 2);

    // Log lines end in CRLF, so splitting on that sequence gives one entry per line, with the
    // export log's lines between the heading and the request message.
    List<String> lines = List.of(log(deployment).split("\r\n"));
    assertEquals("Deployment log", lines.get(0));
    assertEquals("Export log", lines.get(1));
    assertTrue(lines.stream().anyMatch(l -> l.matches("Content \\d+ 2b7e5c3a-9f14-4d6e-8a2b-5c1d0e9f0101 \"CO_OnboardingForm\"")),
        lines.toString());
    assertEquals("== Request (pipeline version 2) ==", lines.get(lines.size() - 1));
  }

  @Test
  void postDeploymentProcessStartsOnceWithTheDeploymentUuid() throws Exception {
    // Registers a post-deployment process for the application; the console answers a JSON object
    // carrying a success flag.
    assertTrue(console("dpl_upsertPostDeploymentProcessReaction(\"" + APP + "\", 5, \"deployment\")").get("success")
        .getAsBoolean());
    ExecutePostDeployProcess starter = context.getBean(ExecutePostDeployProcess.class);
    ProcessDesignService processes = context.getBean(ProcessDesignService.class);

    Deployment finished = incoming("Finished", Deployment.Type.INCOMING, Deployment.Status.COMPLETED);
    // A completed incoming deployment starts the process: the starter answers SUCCESS and its
    // deployment app then holds a process instance id.
    assertEquals(UpdateStatus.SUCCESS, starter.processDeploymentMessage(token(finished), MessageType.DEPLOYMENT_STATUS_TOPIC_V1));
    assertFalse(service.get(finished.getUuid()).getDeploymentApps().iterator().next().getProcessInstanceId() == null);
    // A second identical message answers SKIPPED and, as the count of instances shows, starts no
    // second process.
    assertEquals(UpdateStatus.SKIPPED, starter.processDeploymentMessage(token(finished), MessageType.DEPLOYMENT_STATUS_TOPIC_V1));

    Deployment rejected = incoming("Rejected", Deployment.Type.INCOMING, Deployment.Status.REJECTED);
    Deployment manual = incoming("Manual", Deployment.Type.INCOMING_MANUAL, Deployment.Status.COMPLETED);
    // A rejected status and the manual incoming type each lead to SKIPPED, so neither starts a
    // process.
    for (Deployment d : List.of(rejected, manual)) {
      assertEquals(UpdateStatus.SKIPPED, starter.processDeploymentMessage(token(d), MessageType.DEPLOYMENT_STATUS_TOPIC_V1));
    }
    // Collects the deployment parameter of every process instance, so the number of entries equal
    // to the finished deployment's UUID tells how many times it was started.
    List<Object> startedFor = processes.getProcessInstances().stream().map(p -> p.getParameters().get("deployment"))
        .collect(Collectors.toList());
    assertEquals(1, startedFor.stream().filter(finished.getUuid()::equals).count(), "started once");
    assertFalse(startedFor.contains(rejected.getUuid()) || startedFor.contains(manual.getUuid()));
  }

  /**
   * Logs in as admin before every command because other tests switch the console to other users;
   * the output is parsed as one JSON object, so every command passed here must print JSON.
   */
  private static JsonObject console(String command) {
    TestEnvironment.console().execute("login admin");
    return JsonParser.parseString(TestEnvironment.console().execute(command)).getAsJsonObject();
  }

  /** A deployment from the target (environment 2) of the application, with its log; stored (finished) with a status. */
  private Deployment incoming(String name, Deployment.Type type, Deployment.Status status, DeploymentDbScript... scripts)
      throws Exception {
    // A random UUID makes each call a distinct deployment, so tests never collide on stored rows;
    // the scripts go from Set.of, which throws on duplicates, into a modifiable HashSet.
    Deployment deployment = new Deployment.DeploymentBuilder().setUuid(UUID.randomUUID().toString()).setName(name)
        .setType(type).setDeploymentStatus(status).setRemoteEnvId(2L).setRequesterUuid("a41c0f6e-2b8d-4e5a-9c73-1f0d2e3b4001")
        .setDeploymentApps(DeploymentApp.buildDeploymentApp("Customer Onboarding", APP, true))
        .setDeploymentDbScripts(new HashSet<>(Set.of(scripts))).build();
    // The log exists even for unstored deployments, so the database script action can write to it
    // and the log helper can read it back.
    deployment.setDeploymentLogDocId(documents.initializeDeploymentLog(deployment));
    // The post-deployment test reads this stored copy back by UUID to find the process instance id
    // on its deployment app.
    if (status != null) {
      service.createDeploymentAndEvent(deployment, DeploymentEvent.successEventBuilder(EventName.FINISHED, deployment).build());
    }
    return deployment;
  }

  private static DeploymentDbScript script(long order, String sql) throws Exception {
    // A fresh temporary directory plus a name built from order and nanosecond time keeps files
    // distinct; a name such as script-2-<time>.sql is what the failure message and log are matched
    // against.
    File file = new File(Files.createTempDirectory("ddl").toFile(), "script-" + order + "-" + System.nanoTime() + ".sql");
    Files.writeString(file.toPath(), sql);
    // The upload command prints the new document's id, trimmed of surrounding whitespace before
    // parsing; a non-numeric answer throws NumberFormatException.
    long doc = Long.parseLong(TestEnvironment.console().execute("upload " + file.getAbsolutePath()).trim());
    return new DeploymentDbScript.DeploymentDbScriptBuilder().setDataSourceUuid(DATA_SOURCE).setDocumentId(doc)
        .setOrderId(order).build();
  }

  private static DeploymentMessageToken token(Deployment d) {
    // Carries the FINISHED event name and the status handler id, the shape of status-topic message
    // the post-deployment starter is given.
    return new DeploymentMessageToken(d.getUuid(), d.getName(), "FINISHED", 2, DeploymentHandlerType.STATUS_HANDLER_ID);
  }

  private List<String> events(String uuid) {
    // Each event becomes its name and status joined by a space, matching the strings in the
    // pipeline test's expected list.
    return service.getDeploymentEventsById(service.get(uuid).getId()).stream()
        .map(e -> e.getName() + " " + e.getStatus()).collect(Collectors.toList());
  }

  private String log(Deployment deployment) throws Exception {
    return documents.readDocumentToString(documents.resolveDocument(deployment.getDeploymentLogDocId()), false);
  }

  /** Rows of a table of the source's H2 data source. */
  private static int count(String table) throws Exception {
    Settings settings = Settings.get();
    // The configured URL may contain ${data.dir}, which is replaced with the absolute data
    // directory so the test opens the same H2 database the source uses.
    String url = settings.value("datasource." + DATA_SOURCE).replace("${data.dir}", settings.dataDir().getAbsolutePath());
    try (Connection c = DriverManager.getConnection(url); ResultSet r = c.createStatement()
        .executeQuery("SELECT COUNT(*) FROM " + table)) {
      // COUNT(*) always yields exactly one row, so next() is called once without checking its
      // result.
      r.next();
      return r.getInt(1);
    }
  }
}
