/*
 * Checks the portal monitoring functions and the error-log download through the run and text
 * helpers of TwoEnvironments: run returns parsed JSON and text returns printed output. The first
 * three tests query environment 2. They check the seeded portal's error count and log entries over
 * several ranges and an application filter. They also check that the unknown environment 99 gives
 * success false or an "error:" line. The last two tests act on the source itself. One takes and
 * releases the import lock around a rewrite of the portal's design object, then polls the webapp's
 * modified timestamp. The other builds a zip, imports it and searches the import log for the
 * publishing line.
 */
package com.torneno.designdeployments.portals;

import static com.torneno.designdeployments.functions.TwoEnvironments.run;
import static com.torneno.designdeployments.functions.TwoEnvironments.text;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torneno.host.DesignObjectStore;
import com.torneno.host.TestEnvironment;
import com.torneno.ix.ImportLockHelperUtility;
import com.torneno.ix.portals.ImportLockHelper;
import com.torneno.portal.persistence.PortalStore;
import com.torneno.publicportal.service.PortalAdministrationService;

/**
 * The portals of the other environment (its seed's error log: 2025-12-15, -16 and -17 at noon UTC) seen from the
 * source, and the portal publishing of an import (its publish lock, a synchronous import).
 */
class PortalsTest {
  /**
   * Uuid of the seeded portal, which every test here uses; the import test also expects it inside
   * the published line of the import log.
   */
  private static final String PORTAL = "6d4a2f90-3c1b-4e87-a5d2-98b0c7e60106";
  /**
   * Day numbers are passed unconverted as the from and to arguments of the error-log function; the
   * test asks for this day and the next.
   */
  private static final int DEC_16_2025 = 20438; // days since 1970-01-01

  @Test
  void monitoringViewOfTheTargetsPortals() {
    // The arguments are environment id, time range and app id, as the named form two calls below
    // shows; the wide range 100000 gives error_count 3, while timeRange 1 below gives 0.
    JsonObject all = run("prtl_portalMonitoringViewConnectedEnvironmentsFunction(2, 100000, null)").getAsJsonObject();
    assertTrue(all.get("success").getAsBoolean());
    assertEquals("target", all.get("site_id").getAsString());
    // Takes the first portal, which assumes the target returns at least the seeded one.
    JsonObject portal = all.getAsJsonArray("portals").get(0).getAsJsonObject();
    assertEquals(PORTAL, portal.get("portal_uuid").getAsString());
    assertEquals(3, portal.get("error_count").getAsInt());
    assertEquals(0, run("prtl_portalMonitoringViewConnectedEnvironmentsFunction(environmentId: 2, timeRange: 1, appId: null)")
        .getAsJsonObject().getAsJsonArray("portals").get(0).getAsJsonObject().get("error_count").getAsInt());
    // With appId 2 the portals array is present but empty.
    assertEquals(0, run("prtl_portalMonitoringViewConnectedEnvironmentsFunction(2, 100000, 2)").getAsJsonObject()
        .getAsJsonArray("portals").size()); // the other application has no portal
    // An unknown environment id is reported through success false, not through an exception.
    assertFalse(run("prtl_portalMonitoringViewConnectedEnvironmentsFunction(99, 1, null)").getAsJsonObject()
        .get("success").getAsBoolean());
  }

  @Test
  void errorLogsOfTwoDays() {
    // Arguments: environment 2, from DEC_16_2025 to DEC_16_2025 + 1, and the quoted portal uuid;
    // two entries come back, and the assertions also fix their order, PRTL-500 before PRTL-403.
    JsonObject logs = run("prtl_portalErrorLogsMonitoringViewConnectedEnvironmentsFunction(2, " + DEC_16_2025 + ", "
        + (DEC_16_2025 + 1) + ", \"" + PORTAL + "\")").getAsJsonObject();
    assertTrue(logs.get("success").getAsBoolean());
    JsonArray entries = logs.getAsJsonArray("error_log_entries");
    assertEquals(2, entries.size());
    assertEquals("PRTL-500", entries.get(0).getAsJsonObject().get("error_code").getAsString());
    assertEquals("PRTL-403", entries.get(1).getAsJsonObject().get("error_code").getAsString());
    // False means the two entries are the whole result, with no further page to ask for.
    assertFalse(logs.get("contains_more_entries").getAsBoolean());
    assertFalse(run("prtl_portalErrorLogsMonitoringViewConnectedEnvironmentsFunction(99, 1, 2, \"" + PORTAL + "\")")
        .getAsJsonObject().get("success").getAsBoolean());
  }

  @Test
  void errorLogDownloadOfTheTarget() throws Exception {
    // One temp file receives both downloads; the second download overwrites the first with gzip
    // content.
    File csv = Files.createTempFile("errors-", ".csv").toFile();
    csv.deleteOnExit();
    // Arguments: environment, portal, numeric from and to bounds, a compress flag and the output
    // path.
    text("portal-error-logs 2 " + PORTAL + " 1765800000000 1765900000000 false " + csv.getAbsolutePath());
    List<String> lines = Files.readAllLines(csv.toPath());
    assertEquals(3, lines.size()); // a header and the entries of the 15th and 16th
    // The last of the three lines holds the PRTL-403 entry.
    assertTrue(lines.get(2).contains("PRTL-403"));
    // With the flag true the file is gzip, so it is read through GZIPInputStream; four lines are
    // the header plus three entries, matching error_count 3 above.
    text("portal-error-logs 2 " + PORTAL + " 0 1765999999999 true " + csv.getAbsolutePath());
    try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(csv))) {
      assertEquals(4, new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n").length);
    }
    // An unknown environment makes the command print a line starting "error:" instead of throwing.
    assertTrue(text("portal-error-logs 99 " + PORTAL + " 0 1 false " + csv.getAbsolutePath()).startsWith("error:"));
  }

  @Test
  void releasedPublishLockRepublishesAChangedPortal() throws Exception {
    PortalAdministrationService webapps = TestEnvironment.source().getBean(PortalAdministrationService.class);
    // The portal's publish info names the serverless webapp whose modified timestamp serves as
    // proof of a new publish.
    String webapp = PortalStore.get().find(PORTAL).getPublishInfo().getServerlessWebappUuid();
    // Baseline that the polling loop below compares against.
    long before = webapps.getPortal(webapp).getModifiedTs();
    // Try-with-resources makes sure the lock is released, even if the rewrite throws, because the
    // release is what sends the portal to be published.
    try (ImportLockHelper lock = TestEnvironment.source().getBean(ImportLockHelperUtility.class).getLockHelper(true)) {
      DesignObjectStore.DesignObject portal = DesignObjectStore.get().getObject(PORTAL);
      // Writes the object back with its own type, name, version and application, so that the
      // portal counts as changed while the lock is held.
      DesignObjectStore.get().putObject(PORTAL, portal.type, portal.name, portal.version, portal.application);
    }
    // The release sends the portal on PORTAL_PUBLISHING_TOPIC; its consumer publishes it again (a consumer group that
    // a killed JVM left gets its partitions back only after the broker's session timeout).
    long deadline = System.currentTimeMillis() + 90_000;
    // Polls every 200 ms; the 90 s deadline leaves room for the broker's session timeout described
    // above.
    while (webapps.getPortal(webapp).getModifiedTs() == before) {
      // Fails with this message once the deadline has passed and the timestamp is still unchanged.
      assertTrue(System.currentTimeMillis() < deadline, "The portal was not published again");
      Thread.sleep(200);
    }
  }

  @Test
  void synchronousImportPublishesThePortalOfTheApplication() throws Exception {
    // Uuids written into the zip entries; the app uuid is the one the console test's
    // APPLICATION_PACKAGES task also uses.
    String app = "8c2f41d0-5a7e-4b39-9d61-0c4f7e2a1001";
    String rule = "2b7e5c3a-9f14-4d6e-8a2b-5c1d0e9f0102";
    File zip = Files.createTempFile("rule-", ".zip").toFile();
    // The zip holds an application descriptor and one ExpressionRule object of version 5 belonging
    // to it; closing the stream finishes the archive before the upload.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("application/" + app + ".xml"));
      out.write(("<application><name>Customer Onboarding</name><uuid>" + app + "</uuid></application>").getBytes());
      out.putNextEntry(new ZipEntry("content/" + rule + ".xml"));
      out.write(("<object><uuid>" + rule + "</uuid><type>ExpressionRule</type><name>CO_GetCustomerById</name>"
          + "<version>5</version><application>" + app + "</application></object>").getBytes());
    }
    // The inner run uploads the zip and its printed document id is inlined as aos_import's first
    // argument; the "value" object of the result carries logDocumentId.
    JsonObject result = run("aos_import(" + run("upload " + zip.getAbsolutePath()) + ", null, null, \"CO rule 5\", \"\")")
        .getAsJsonObject().getAsJsonObject("value");
    File log = Files.createTempFile("import-", ".log").toFile();
    // Saves the import log document into the temp file so that it can be searched.
    text("download " + result.get("logDocumentId") + " " + log.getAbsolutePath());
    // The second argument prints the whole log as the failure message.
    assertTrue(Files.readString(log.toPath()).contains("Portal CO Customer Portal (" + PORTAL + ") published."),
        Files.readString(log.toPath()));
  }
}
