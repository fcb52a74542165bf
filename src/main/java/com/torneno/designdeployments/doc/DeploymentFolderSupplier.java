/*
 * Builds a new HashMap on each get call, mapping three fixed folder keys to ids read from the
 * IxFolder at that moment. The map is handed to DeploymentDocumentManager's IxDocumentManager
 * supertype.
 */
package com.torneno.designdeployments.doc;

import com.torneno.ix.IxFolder;

import java.util.HashMap;
import java.util.function.Supplier;

public class DeploymentFolderSupplier implements Supplier<HashMap<String, Long>> {

  private IxFolder ixFolder;

  public DeploymentFolderSupplier(IxFolder ixFolder) {
    this.ixFolder = ixFolder;
  }

  @Override
  public HashMap<String, Long> get() {
    HashMap<String, Long> ixFolderIdMap = new HashMap<>();
    ixFolderIdMap.put("###SYSTEM_IX_FOLDER", ixFolder.getId());
    ixFolderIdMap.put("###SYSTEM_ASYNC_INSPECT_FOLDER", ixFolder.getAsyncInspectionFolderId());
    ixFolderIdMap.put("###SYSTEM_OBJECT_TEMPLATES_FOLDER", ixFolder.getObjectTemplatesIxFolderId());
    return ixFolderIdMap;
  }
}
