// Host stand-in: the platform's plug-in registry (the plug-in jars installed in <data.dir>/plugins).
package com.torneno.plugins.cfg;

import com.torneno.type.cdt.PluginInfo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every {@code .jar} in the plug-in folder whose descriptor {@value #DESCRIPTOR} names a key is an
 * installed (and enabled) plug-in. The descriptor is a properties file: {@code key}, {@code name},
 * {@code version}, and the comma-separated lists {@code connectedSystems}, {@code components},
 * {@code functions}, {@code smartServices}, {@code driverNames}. On first start the plug-ins of the
 * seed data ({@code key}, {@code name}, {@code version}, optional {@code jar} and the lists above)
 * that are not installed yet are written into the folder as such jars (once per folder).
 */
public class PluginConfigurationService {
  public static final String DESCRIPTOR = "META-INF/plugin.properties";
  /** Written once the seed plug-ins are in, so that an uninstalled seed plug-in stays uninstalled. */
  private static final String SEEDED_MARKER = ".seeded";
  private static final String[] LIST_FIELDS = {"connectedSystems", "components", "functions", "smartServices", "driverNames"};
  private static final Logger LOG = LoggerFactory.getLogger(PluginConfigurationService.class);

  private final File pluginFolder;

  public PluginConfigurationService(File pluginFolder, JsonArray seedPlugins) {
    this.pluginFolder = pluginFolder;
    if (!pluginFolder.isDirectory() && !pluginFolder.mkdirs()) {
      throw new IllegalStateException("Cannot create the plug-in folder " + pluginFolder);
    }
    installSeedPlugins(seedPlugins);
  }

  public File getPluginFolder() {
    return pluginFolder;
  }

  /** The installed plug-ins, one per key, by key. */
  public synchronized List<PluginInfo> getEnabledPluginsInfo() {
    Map<String,PluginInfo> byKey = new LinkedHashMap<>();
    for (File jar : jarFiles()) {
      PluginInfo info = readPluginInfo(jar);
      if (info != null && !byKey.containsKey(info.getKey())) {
        byKey.put(info.getKey(), info);
      }
    }
    List<PluginInfo> plugins = new ArrayList<>(byKey.values());
    plugins.sort(Comparator.comparing(PluginInfo::getKey));
    return plugins;
  }

  /** A snapshot of the installed keys (later installs do not change it). */
  public Set<String> getEnabledPluginKeys() {
    Set<String> keys = new HashSet<>();
    for (PluginInfo info : getEnabledPluginsInfo()) {
      keys.add(info.getKey());
    }
    return keys;
  }

  /** The installed plug-in with that key, or null. */
  public PluginInfo getPluginInfoForKey(String key) {
    for (PluginInfo info : getEnabledPluginsInfo()) {
      if (info.getKey().equals(key)) {
        return info;
      }
    }
    return null;
  }

  /** The jar files of those keys that are installed, in the order of the keys. */
  public List<File> getPluginFilesForKeys(List<String> keys) {
    List<File> files = new ArrayList<>();
    for (String key : keys) {
      PluginInfo info = getPluginInfoForKey(key);
      if (info != null) {
        files.add(new File(pluginFolder, info.getJarFileName()));
      }
    }
    return files;
  }

  /** Jar file name to key, for those keys that are installed. */
  public Map<String,String> buildFilenameToKeyMap(List<String> keys) {
    Map<String,String> filenameToKey = new LinkedHashMap<>();
    for (String key : keys) {
      PluginInfo info = getPluginInfoForKey(key);
      if (info != null) {
        filenameToKey.put(info.getJarFileName(), key);
      }
    }
    return filenameToKey;
  }

  /** The jars of the folder that hold a plug-in with that key. */
  public synchronized List<File> getJarFilesOfKey(String key) {
    List<File> files = new ArrayList<>();
    for (File jar : jarFiles()) {
      PluginInfo info = readPluginInfo(jar);
      if (info != null && info.getKey().equals(key)) {
        files.add(jar);
      }
    }
    return files;
  }

  /** The plug-in a jar holds, or null when it is not a readable plug-in jar. */
  public static PluginInfo readPluginInfo(File jar) {
    try (JarFile jarFile = new JarFile(jar)) {
      JarEntry entry = jarFile.getJarEntry(DESCRIPTOR);
      if (entry == null) {
        return null;
      }
      Properties descriptor = new Properties();
      try (InputStream in = jarFile.getInputStream(entry)) {
        descriptor.load(in);
      }
      String key = descriptor.getProperty("key");
      if (key == null || key.isBlank()) {
        return null;
      }
      PluginInfo info = new PluginInfo(key.trim(), descriptor.getProperty("name", key).trim(),
          descriptor.getProperty("version", "").trim(), jar.getName());
      info.setConnectedSystems(list(descriptor.getProperty("connectedSystems")));
      info.setComponents(list(descriptor.getProperty("components")));
      info.setFunctions(list(descriptor.getProperty("functions")));
      info.setSmartServices(list(descriptor.getProperty("smartServices")));
      info.setDriverNames(list(descriptor.getProperty("driverNames")));
      return info;
    } catch (IOException e) {
      LOG.warn("Cannot read the plug-in jar {}: {}", jar, e.getMessage());
      return null;
    }
  }

  private static List<String> list(String value) {
    List<String> items = new ArrayList<>();
    if (value != null) {
      for (String item : value.split(",")) {
        if (!item.isBlank()) {
          items.add(item.trim());
        }
      }
    }
    return items;
  }

  private List<File> jarFiles() {
    File[] jars = pluginFolder.listFiles((dir, name) -> name.endsWith(".jar"));
    List<File> files = jars == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(jars));
    files.sort(Comparator.comparing(File::getName));
    return files;
  }

  private synchronized void installSeedPlugins(JsonArray seedPlugins) {
    File seededMarker = new File(pluginFolder, SEEDED_MARKER);
    if (seededMarker.exists()) {
      return;
    }
    Set<String> installed = getEnabledPluginKeys();
    for (JsonElement element : seedPlugins) {
      JsonObject plugin = element.getAsJsonObject();
      String key = plugin.get("key").getAsString();
      if (installed.contains(key)) {
        continue;
      }
      String version = text(plugin, "version", "");
      String jarName = text(plugin, "jar", key.replaceAll("[^A-Za-z0-9._-]", "_") + "-" + version + ".jar");
      Properties descriptor = new Properties();
      descriptor.setProperty("key", key);
      descriptor.setProperty("name", text(plugin, "name", key));
      descriptor.setProperty("version", version);
      for (String field : LIST_FIELDS) {
        JsonArray values = plugin.getAsJsonArray(field);
        if (values != null) {
          List<String> items = new ArrayList<>();
          values.forEach(value -> items.add(value.getAsString()));
          descriptor.setProperty(field, String.join(",", items));
        }
      }
      File jar = new File(pluginFolder, jarName);
      try (OutputStream out = Files.newOutputStream(jar.toPath());
           JarOutputStream jarOut = new JarOutputStream(out)) {
        jarOut.putNextEntry(new JarEntry(DESCRIPTOR));
        descriptor.store(jarOut, "plug-in " + key);
        jarOut.closeEntry();
      } catch (IOException e) {
        throw new IllegalStateException("Cannot write the seed plug-in " + jar, e);
      }
      LOG.info("Installed seed plug-in {} {} as {}", key, version, jarName);
    }
    try {
      Files.createFile(seededMarker.toPath());
    } catch (IOException e) {
      throw new IllegalStateException("Cannot write " + seededMarker, e);
    }
  }

  private static String text(JsonObject object, String field, String defaultValue) {
    JsonElement value = object.get(field);
    return value == null || value.isJsonNull() ? defaultValue : value.getAsString();
  }
}
