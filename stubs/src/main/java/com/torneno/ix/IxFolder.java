// Host stand-in: the platform's IX folders (fixed folders of the content service).
package com.torneno.ix;

import com.torneno.suiteapi.content.ContentService;

public class IxFolder {
  private final ContentService contentService;

  public IxFolder(ContentService contentService) {
    this.contentService = contentService;
  }

  /** The IX folder (uuid SYSTEM_FOLDER_IX). */
  public Long getId() {
    return contentService.getIdByUuid(ContentService.FOLDER_IX);
  }

  public Long getAsyncInspectionFolderId() {
    return contentService.getIdByUuid(ContentService.FOLDER_ASYNC_INSPECTION);
  }

  public Long getObjectTemplatesIxFolderId() {
    return contentService.getIdByUuid(ContentService.FOLDER_OBJECT_TEMPLATES);
  }
}
