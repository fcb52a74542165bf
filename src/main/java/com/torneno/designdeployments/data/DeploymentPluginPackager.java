/*
 * Packages plugins for a deployment and compares plugin versions. buildPluginDoc runs as admin and
 * streams the jar files for the given keys into one zip document in the deployment plugin folder,
 * then returns the document's content id. buildDeploymentPluginsFromKeys turns plugin keys into
 * DeploymentPlugin records. Their change status comes from calculateChangeStatus, which compares
 * each local version with the version supplied for that key.
 */
package com.torneno.designdeployments.data;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.designdeployments.exception.GenericDeploymentException;
import com.torneno.designdeployments.persistence.DeploymentPlugin;
import com.torneno.ix.Haul;
import com.torneno.plugins.cfg.PluginConfigurationService;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.ContentUploadOutputStream;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.type.cdt.PluginInfo;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;

public class DeploymentPluginPackager {
  private final PluginConfigurationService pluginService;
  private final LegacyServiceProvider lsp;
  private final Supplier<Long> deploymentPluginFolderSupplier;
  private final SecurityEscalator securityEscalator;

  public DeploymentPluginPackager(PluginConfigurationService pluginService,
                                  LegacyServiceProvider lsp,
                                  Supplier<Long> deploymentPluginFolderSupplier,
                                  SecurityEscalator securityEscalator) {
    this.pluginService = pluginService;
    this.lsp = lsp;
    this.deploymentPluginFolderSupplier = deploymentPluginFolderSupplier;
    this.securityEscalator = securityEscalator;
  }

  // a plugin without a target version is treated as new
  public static Haul.ImportChangeStatus calculateChangeStatus(String sourceVersion, String targetVersion) {
    Haul.ImportChangeStatus changeStatus;
    // Examples: an empty or null target gives NEW, source 1.0 with target 1.0 gives NOT_CHANGED,
    // and source 1.0 with target 2.0 gives CHANGED; a null source with a non-empty target gives
    // CHANGED.
    if (StringUtils.isEmpty(targetVersion)) {
      changeStatus = Haul.ImportChangeStatus.NEW;
    } else if (targetVersion.equals(sourceVersion)) {
      changeStatus = Haul.ImportChangeStatus.NOT_CHANGED;
    } else {
      changeStatus = Haul.ImportChangeStatus.CHANGED;
    }
    return changeStatus;
  }

  public Long buildPluginDoc(String deploymentName, List<String> pluginKeys) throws GenericDeploymentException {
    try {
      //NOSONAR Needs to escalate in order to upload content properly
      return securityEscalator.runAsAdminWithException(() -> {
        List<File> pluginFiles = pluginService.getPluginFilesForKeys(pluginKeys);
        ContentService cs = lsp.getContentService();
        Long deploymentPluginFolderId = deploymentPluginFolderSupplier.get();
        Document document = new Document(deploymentPluginFolderId, deploymentName + "-plugins", "zip");
        // Resources close in reverse order, so the zip stream is closed first and finishes the
        // archive; the content id is read inside the try, before either stream closes.
        try (ContentUploadOutputStream stream = cs.uploadDocument(document, Content.UNIQUE_NONE);
             ZipOutputStream zip = new ZipOutputStream(stream)) {
          for (File pluginFile : pluginFiles) {
            zipUpPluginFile(zip, pluginFile);
          }
          return stream.getContentId();
        }
      });
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new GenericDeploymentException(e);
    }
  }

  private void zipUpPluginFile(ZipOutputStream zip, File pluginFile) throws IOException {
    // Entries are named by file name alone, with no directory; ZipOutputStream rejects a second
    // entry with the same name by throwing ZipException.
    ZipEntry entry = new ZipEntry(pluginFile.getName());
    zip.putNextEntry(entry);
    try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(pluginFile.toPath()))) {
      // Copies in 2048-byte chunks until read returns -1 at end of file.
      byte[] readBuffer = new byte[2048];
      int amountRead;
      while ((amountRead = inputStream.read(readBuffer)) > 0) {
        zip.write(readBuffer, 0, amountRead);
      }
    }
    zip.closeEntry();
  }

  public Map<String, String> buildFilenameToKeyMap(List<String> pluginKeys) {
    return pluginService.buildFilenameToKeyMap(pluginKeys);
  }

  public Set<DeploymentPlugin> buildDeploymentPluginsFromKeys(List<String> pluginKeys, Map<String,String> pluginKeyVersionMap) {
    // Keys with no plugin info are dropped; a plugin with no entry in pluginKeyVersionMap gets a
    // null target version and is therefore marked NEW.
    return pluginKeys.stream()
      .map(pluginService::getPluginInfoForKey)
      .filter(Objects::nonNull) // skip keys without plugin info
      .map(pluginInfo -> buildSingleDeploymentPlugin(pluginInfo, pluginKeyVersionMap.get(pluginInfo.getKey())))
      .collect(Collectors.toSet());
  }

  public Set<String> getPluginsNotCurrentlyInstalled(Set<String> pluginKeys) {
    // Guava's Sets.difference returns a view of the given keys that are not enabled; for example,
    // keys {a, b} with b enabled give {a}.
    return Sets.difference(pluginKeys, pluginService.getEnabledPluginKeys());
  }

  private DeploymentPlugin buildSingleDeploymentPlugin(PluginInfo pluginInfo, String remoteVersion) {
    // The local plugin version is the source and remoteVersion is the target when the change
    // status is calculated.
    return new DeploymentPlugin.DeploymentPluginBuilder()
      .setName(pluginInfo.getPluginName())
      .setChangeStatus(calculateChangeStatus(pluginInfo.getVersion(), remoteVersion))
      .setTargetVersion(remoteVersion)
      .setVersion(pluginInfo.getVersion())
      .setKey(pluginInfo.getKey())
      .setJarFileName(pluginInfo.getJarFileName())
      .build();
  }
}
