// Host stand-in: the platform's folder of deployment package documents (a fixed folder of the content service).
package com.torneno.deploymentpackages.content;

import com.torneno.suiteapi.content.ContentService;

public class PackagesFolder {
  private final ContentService contentService;

  public PackagesFolder(ContentService contentService) {
    this.contentService = contentService;
  }

  public Long getId() {
    return contentService.getIdByUuid(ContentService.FOLDER_PACKAGES);
  }
}
