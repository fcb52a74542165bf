// Host stand-in: the platform's plug-in installer (writes and removes jars in the plug-in folder).
package com.torneno.plugins;

import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.type.cdt.PluginInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Only a system administrator may install or uninstall. Installing writes the jar into the plug-in
 * folder (under its own file name) and replaces any jar holding the same key; a jar without a
 * plug-in descriptor is refused.
 */
public class DeployPluginService {
  private static final Logger LOG = LoggerFactory.getLogger(DeployPluginService.class);

  private final PluginConfigurationService pluginConfigurationService;

  public DeployPluginService(PluginConfigurationService pluginConfigurationService) {
    this.pluginConfigurationService = pluginConfigurationService;
  }

  /** Removes the plug-in with that key; nothing happens for null or a key that is not installed. */
  public void uninstallPlugin(String key) throws PrivilegeException {
    checkAdministrator("uninstall plug-in " + key);
    if (key == null) {
      return;
    }
    synchronized (pluginConfigurationService) {
      for (File jar : pluginConfigurationService.getJarFilesOfKey(key)) {
        try {
          Files.delete(jar.toPath());
          LOG.info("Uninstalled plug-in {} ({})", key, jar.getName());
        } catch (IOException e) {
          throw new IllegalStateException("Cannot remove the plug-in jar " + jar, e);
        }
      }
    }
  }

  /** Installs the jar read from the stream; returns what was installed. */
  public PluginInfo installPlugin(InputStream jarContent, String filename) throws PrivilegeException, IOException {
    checkAdministrator("install plug-in " + filename);
    File staged = stage(jarContent, filename);
    try {
      return install(staged, filename);
    } finally {
      Files.deleteIfExists(staged.toPath());
    }
  }

  /**
   * On a cloud site: keeps a copy of the jar, hands the copy to the cloud deployer, then installs
   * it here.
   */
  public PluginInfo copyPluginAndInstall(InputStream jarContent, String filename,
      DeployCloudPluginHttpPostRequestor requestor) throws PrivilegeException, IOException {
    checkAdministrator("install plug-in " + filename);
    File staged = stage(jarContent, filename);
    try {
      requestor.post(staged, jarName(filename));
      return install(staged, filename);
    } finally {
      Files.deleteIfExists(staged.toPath());
    }
  }

  private File stage(InputStream jarContent, String filename) throws IOException {
    jarName(filename);
    File staged = File.createTempFile("plugin-", ".jar.part", pluginConfigurationService.getPluginFolder());
    Files.copy(jarContent, staged.toPath(), StandardCopyOption.REPLACE_EXISTING);
    return staged;
  }

  private PluginInfo install(File staged, String filename) throws IOException {
    String jarName = jarName(filename);
    PluginInfo info = PluginConfigurationService.readPluginInfo(staged);
    if (info == null) {
      throw new IOException(filename + " is not a plug-in: it has no " + PluginConfigurationService.DESCRIPTOR);
    }
    synchronized (pluginConfigurationService) {
      for (File earlier : pluginConfigurationService.getJarFilesOfKey(info.getKey())) {
        if (!earlier.getName().equals(jarName)) {
          Files.delete(earlier.toPath());
          LOG.info("Removed {} ({}), replaced by {}", earlier.getName(), info.getKey(), jarName);
        }
      }
      Files.copy(staged.toPath(), new File(pluginConfigurationService.getPluginFolder(), jarName).toPath(),
          StandardCopyOption.REPLACE_EXISTING);
    }
    LOG.info("Installed plug-in {} version {} as {}", info.getKey(), info.getVersion(), jarName);
    info.setJarFileName(jarName);
    return info;
  }

  /** The jar's own file name (the last part of a path); refuses names that are not jars. */
  private static String jarName(String filename) {
    String name = filename == null ? "" : FilenameUtils.getName(filename);
    if (!name.endsWith(".jar") || name.startsWith(".")) {
      throw new IllegalArgumentException("Not a plug-in jar name: " + filename);
    }
    return name;
  }

  private static void checkAdministrator(String action) throws PrivilegeException {
    if (!SpringSecurityContextHelper.isCurrentUserSystemAdmin()) {
      throw new PrivilegeException("Only a system administrator may " + action + " (current user: "
          + SpringSecurityContextHelper.getCurrentUsername() + ")");
    }
  }
}
