package com.torneno.designdeployments.functions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.torneno.host.Main;
import com.torneno.host.TestEnvironment;

/**
 * The source console as the administrator types into it, the target started, and packages a user makes by hand: an
 * application's zip of new constants, uploaded to the source.
 */
public final class TwoEnvironments {
  /** The application "Expense Reports", in both environments' seed. */
  public static final String APP_UUID = "8c2f41d0-5a7e-4b39-9d61-0c4f7e2a1002";
  private static String deploymentUuid;

  private TwoEnvironments() {
  }

  /** Runs one console command of the source as the administrator; fails on an error text. */
  public static JsonElement run(String command) {
    String out = text(command);
    if (out.startsWith("error:")) {
      throw new AssertionError(command + " -> " + out);
    }
    return JsonParser.parseString(out);
  }

  /** What the console prints for one command of the administrator. */
  public static String text(String command) {
    try {
      TestEnvironment.startTarget();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    Main console = TestEnvironment.console();
    console.execute("login admin");
    return console.execute(command).trim();
  }

  /** Uploads a package of {@code constants} new constants of Expense Reports; returns its document id. */
  public static long uploadPackage(int constants) throws IOException {
    File zip = Files.createTempFile("package-", ".zip").toFile();
    zip.deleteOnExit();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      entry(out, "application/" + APP_UUID + ".xml", "<application><name>Expense Reports</name><uuid>" + APP_UUID
          + "</uuid><prefix>EXP</prefix></application>");
      for (int i = 0; i < constants; i++) {
        String uuid = UUID.randomUUID().toString();
        entry(out, "content/" + uuid + ".xml", "<object><uuid>" + uuid + "</uuid><type>Constant</type><name>EXP_C" + i
            + "</name><version>1</version><application>" + APP_UUID + "</application></object>");
      }
    }
    return run("upload " + zip.getAbsolutePath()).getAsLong();
  }

  /** The uuid of a deployment of three new constants to the target (environment 2), made once and waited for. */
  public static synchronized String deployment() throws Exception {
    // Made again when gone (dpl_test_clearAllDeployments deletes every deployment of the source).
    if (deploymentUuid == null || text("deployment(\"" + deploymentUuid + "\", \"status\")").startsWith("error:")) {
      long doc = uploadPackage(3);
      String uuid = run("dpl_app_sendDesignDeploymentRequest(2, " + doc + ", \"EXP constants\", \"Three limits\", null, "
          + "null, null, null, null, null, \"" + APP_UUID + "\", \"Expense Reports\")").getAsJsonObject()
          .get("deploymentUuid").getAsString();
      long deadline = System.currentTimeMillis() + 60_000;
      while (!text("deployment(\"" + uuid + "\", \"status\")").equals("\"COMPLETED\"")) {
        if (System.currentTimeMillis() > deadline) {
          throw new AssertionError("The deployment " + uuid + " did not complete");
        }
        Thread.sleep(250);
      }
      deploymentUuid = uuid;
    }
    return deploymentUuid;
  }

  private static void entry(ZipOutputStream out, String name, String xml) throws IOException {
    out.putNextEntry(new ZipEntry(name));
    out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
    out.closeEntry();
  }
}
