/*
 * Supplies the id of the deployment plugin folder, looking it up by a fixed UUID and creating it
 * under the knowledge root when absent. Each get call fetches a ContentService from the supplier
 * and repeats the lookup, so the folder is created by the first call that finds it missing. Later
 * calls return the existing id.
 */
package com.torneno.designdeployments.doc;

import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.Folder;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeploymentPluginFolderSupplier implements Supplier<Long> {
  private final Supplier<ContentService> contentServiceSupplier;
  private static final String SYSTEM_DEPLOYMENT_PLUGIN_FOLDER_NAME = "###SYSTEM_DEPLOYMENT_PLUGIN_FOLDER";
  private final static Logger LOG = LoggerFactory.getLogger(DeploymentPluginFolderSupplier.class);

  public DeploymentPluginFolderSupplier(Supplier<ContentService> contentServiceSupplier) {
    this.contentServiceSupplier = contentServiceSupplier;
  }

  @Override
  public Long get() {
    ContentService contentService = contentServiceSupplier.get();
    // This UUID must match the one set in createFolder, or later calls would not find the folder
    // created there.
    Long existingFolderId = contentService.getIdByUuid("SYSTEM_FOLDER_PLUGIN_DEPLOYMENT");
    if(existingFolderId == null) {
        return createFolder(contentService);
    }
    return existingFolderId;
  }

  /**
   * The folder gets the fixed name and UUID, with the knowledge root as its parent.
   */
  private Long createFolder(ContentService contentService) {
    Folder pluginFolder = new KnowledgeFolder();
    pluginFolder.setName(SYSTEM_DEPLOYMENT_PLUGIN_FOLDER_NAME);
    pluginFolder.setParent(ContentConstants.KNOWLEDGE_ROOT);
    pluginFolder.setUuid("SYSTEM_FOLDER_PLUGIN_DEPLOYMENT");
    pluginFolder.removeVisibility(35);

    try {
      return contentService.create(pluginFolder, ContentConstants.UNIQUE_NONE);
    } catch (InvalidContentException | StorageLimitException | PrivilegeException | InsufficientNameUniquenessException | DuplicateUuidException e) {
      LOG.error("Unable to create deployment plugin folder", e);
      throw new IllegalStateException("Unable to create deployment plugin folder", e);
    }
  }
}
