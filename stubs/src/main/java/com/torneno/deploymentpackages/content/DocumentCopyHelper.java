// Host stand-in: the platform's copier of documents into a folder.
package com.torneno.deploymentpackages.content;

import com.torneno.content.ExtendedContentService;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentUploadOutputStream;
import com.torneno.suiteapi.knowledge.Document;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;

public class DocumentCopyHelper {
  private final ExtendedContentService contentService;

  public DocumentCopyHelper(ExtendedContentService contentService) {
    this.contentService = contentService;
  }

  /** Copies each document (name, extension, bytes) into the folder as a permanent document; returns original id to copy id. */
  public Map<Long,Long> copyDocuments(Long targetFolderId, Set<Long> documentIds) throws Exception {
    Map<Long,Long> copies = new HashMap<>();
    for (Long id : documentIds) {
      Document original = contentService.download(id, ContentConstants.VERSION_CURRENT, Boolean.FALSE)[0];
      Document copy = new Document(targetFolderId, original.getName(), original.getExtension());
      copy.setDescription(original.getDescription());
      try (InputStream in = contentService.getDocumentInputStream(id);
           ContentUploadOutputStream out = contentService.uploadDocument(copy, ContentConstants.UNIQUE_NONE)) {
        IOUtils.copy(in, out);
        copies.put(id, out.getContentId());
      }
      contentService.activateAndMakePermanent(new Long[] {copies.get(id)});
    }
    return copies;
  }
}
