// Host stand-in: the platform's settings of one environment (properties file named by -Denv.settings) and its seed data.
package com.torneno.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Settings {
  private static volatile Settings current;

  private final Properties properties;
  private final File file;
  private JsonObject seed;

  private Settings(Properties properties, File file) {
    this.properties = properties;
    this.file = file;
  }

  /** The settings named by the system property {@code env.settings}, read once. */
  public static Settings get() {
    Settings s = current;
    if (s == null) {
      synchronized (Settings.class) {
        if (current == null) {
          String path = System.getProperty("env.settings");
          if (path == null) {
            throw new IllegalStateException("System property env.settings is not set");
          }
          current = load(new File(path));
        }
        s = current;
      }
    }
    return s;
  }

  public static Settings load(File file) {
    Properties p = new Properties();
    try (InputStream in = new FileInputStream(file)) {
      p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IllegalStateException("Cannot read settings " + file, e);
    }
    return new Settings(p, file);
  }

  public String value(String key) {
    return properties.getProperty(key);
  }

  public String value(String key, String defaultValue) {
    return properties.getProperty(key, defaultValue);
  }

  public int intValue(String key, int defaultValue) {
    String v = value(key);
    return v == null || v.isBlank() ? defaultValue : Integer.parseInt(v.trim());
  }

  public boolean boolValue(String key, boolean defaultValue) {
    String v = value(key);
    return v == null || v.isBlank() ? defaultValue : Boolean.parseBoolean(v.trim());
  }

  /** Every key under a prefix, the prefix cut off (e.g. {@code datasource.}). */
  public Map<String,String> withPrefix(String prefix) {
    Map<String,String> out = new TreeMap<>();
    for (String k : properties.stringPropertyNames()) {
      if (k.startsWith(prefix)) {
        out.put(k.substring(prefix.length()), properties.getProperty(k));
      }
    }
    return out;
  }

  /** {@code data.dir}, relative to the settings file's folder when not absolute; created on first use. */
  public File dataDir() {
    File d = new File(value("data.dir", "data"));
    if (!d.isAbsolute()) {
      d = new File(file.getAbsoluteFile().getParentFile(), d.getPath());
    }
    d.mkdirs();
    return d;
  }

  /** The seed data (JSON file named by {@code seed}, relative to the settings file's folder). */
  public synchronized JsonObject seed() {
    if (seed == null) {
      String name = value("seed");
      if (name == null) {
        seed = new JsonObject();
      } else {
        File f = new File(name);
        if (!f.isAbsolute()) {
          f = new File(file.getAbsoluteFile().getParentFile(), name);
        }
        try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
          seed = JsonParser.parseReader(r).getAsJsonObject();
        } catch (IOException e) {
          throw new IllegalStateException("Cannot read seed data " + f, e);
        }
      }
    }
    return seed;
  }

  /** One section of the seed data, empty when absent. */
  public JsonArray seed(String section) {
    JsonArray a = seed().getAsJsonArray(section);
    return a == null ? new JsonArray() : a;
  }
}
