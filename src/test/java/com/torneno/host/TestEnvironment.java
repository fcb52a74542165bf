package com.torneno.host;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import com.torneno.designdeployments.DesignDeploymentsSpringConfig;

/**
 * The environments the tests run against, started as {@code stubs/bin/environment} starts them: the shipped settings
 * of {@code stubs/env}, with a fresh data folder under {@code target/test-env} and every port moved by
 * {@link #PORT_OFFSET} so that tests never meet a running environment. {@code source} runs in this JVM (one
 * environment a JVM); {@code target} runs as its own process. {@code stubs/bin/test} starts both brokers.
 */
public final class TestEnvironment {
  public static final int PORT_OFFSET = 20000;
  private static final File ROOT = new File("target/test-env").getAbsoluteFile();
  private static final Pattern PORT = Pattern.compile("(?<=:)(\\d{4,5})\\b");

  private static AnnotationConfigApplicationContext context;
  private static Main console;
  private static Process target;
  private static Map<String,String> targetSettings;

  private TestEnvironment() {
  }

  /** The source environment in this JVM: its Spring context, Jetty and Kafka consumers, started once. */
  public static synchronized AnnotationConfigApplicationContext source() {
    if (context == null) {
      System.setProperty("env.settings", settingsFile("source").getPath());
      context = new AnnotationConfigApplicationContext(DesignDeploymentsSpringConfig.class);
      try {
        new CeServer().start(context);
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    }
    return context;
  }

  /** The console of the source environment, as a user types into it. */
  public static synchronized Main console() {
    if (console == null) {
      console = new Main(source());
    }
    return console;
  }

  /** The target environment, started once as its own process from the start's main class. */
  public static synchronized void startTarget() throws Exception {
    startTarget(Map.of());
  }

  /**
   * The target environment with these settings changed (e.g. {@code governance.required=true}); a target running
   * with other settings is stopped first and a fresh one (new data folder) started.
   */
  public static synchronized void startTarget(Map<String,String> changedSettings) throws Exception {
    if (target != null && changedSettings.equals(targetSettings)) {
      return;
    }
    if (target != null) {
      stop(target);
    }
    targetSettings = changedSettings;
    File settings = settingsFile("target", changedSettings);
    File log = new File(ROOT, "target.log");
    target = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-cp", System.getProperty("java.class.path"), "-Denv.settings=" + settings.getPath(), Main.class.getName())
        .redirectErrorStream(true).redirectOutput(log).start();
    Process started = target;
    Runtime.getRuntime().addShutdownHook(new Thread(() -> stop(started)));
    Properties p = load(settings);
    URL ce = new URL(p.getProperty("env.url") + "/ce");
    long deadline = System.currentTimeMillis() + 120_000;
    while (true) {
      try {
        HttpURLConnection c = (HttpURLConnection) ce.openConnection();
        if (c.getResponseCode() == 200) {
          return;
        }
      } catch (IOException notYet) {
        if (!target.isAlive() || System.currentTimeMillis() > deadline) {
          throw new IllegalStateException("The target environment did not start; see " + log, notYet);
        }
      }
      Thread.sleep(500);
    }
  }

  /** Quits the target as a user does (its Kafka consumers leave their groups), else ends it. */
  private static void stop(Process process) {
    try {
      process.getOutputStream().write("quit\n".getBytes(StandardCharsets.UTF_8));
      process.getOutputStream().flush();
      if (process.waitFor(30, TimeUnit.SECONDS)) {
        return;
      }
    } catch (IOException | InterruptedException e) {
      // it has ended already or cannot be asked
    }
    process.destroy();
  }

  /** Types a command at the target's console, as a user there does, and returns what it prints (waits up to 60 s). */
  public static synchronized String targetConsole(String command) throws Exception {
    File log = new File(ROOT, "target.log");
    long from = log.length();
    Writer in = new OutputStreamWriter(target.getOutputStream(), StandardCharsets.UTF_8);
    in.write(command + "\nhelp\n");
    in.flush();
    long deadline = System.currentTimeMillis() + 60_000;
    while (System.currentTimeMillis() < deadline) {
      byte[] bytes = FileUtils.readFileToByteArray(log);
      String out = new String(bytes, (int) from, bytes.length - (int) from, StandardCharsets.UTF_8);
      int help = out.indexOf("Commands (one a line):");
      if (help >= 0 && out.indexOf("help, quit", help) > 0) {
        return out.substring(0, help).trim();
      }
      Thread.sleep(200);
    }
    throw new IllegalStateException("The target console did not answer " + command + "; see " + log);
  }

  /** The shipped settings of an environment, rewritten for the tests. */
  static File settingsFile(String name) {
    return settingsFile(name, Map.of());
  }

  static File settingsFile(String name, Map<String,String> changedSettings) {
    try {
      File shipped = new File("stubs/env/" + name + ".properties").getAbsoluteFile();
      Properties p = load(shipped);
      File dir = new File(ROOT, name);
      FileUtils.deleteDirectory(dir);
      dir.mkdirs();
      for (String key : p.stringPropertyNames()) {
        String v = p.getProperty(key);
        if (key.equals("http.port")) {
          v = String.valueOf(Integer.parseInt(v.trim()) + PORT_OFFSET);
        } else if (key.equals("env.url") || key.equals("kafka.bootstrap") || key.matches("connected\\..*\\.url")) {
          Matcher m = PORT.matcher(v);
          StringBuilder sb = new StringBuilder();
          while (m.find()) {
            m.appendReplacement(sb, String.valueOf(Integer.parseInt(m.group(1)) + PORT_OFFSET));
          }
          v = m.appendTail(sb).toString();
        } else if (key.equals("seed")) {
          v = new File(shipped.getParentFile(), v).getPath();
        } else if (key.equals("data.dir")) {
          v = new File(dir, "data").getPath();
        }
        p.setProperty(key, v);
      }
      // The plug-in deployment metrics every second (shipped: every hour), so that a test sees their log line.
      p.setProperty("conf.monitoring.pluginDeploymentMetrics.periodSeconds", "1");
      p.putAll(changedSettings);
      File out = new File(ROOT, name + ".properties");
      try (Writer w = new FileWriter(out)) {
        p.store(w, "Test settings of " + name + ", written by TestEnvironment");
      }
      return out;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static Properties load(File f) throws IOException {
    Properties p = new Properties();
    try (Reader r = new FileReader(f)) {
      p.load(r);
    }
    return p;
  }
}
