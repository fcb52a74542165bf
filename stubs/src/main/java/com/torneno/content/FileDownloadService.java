// Host stand-in: the platform's file download service (documents of the content service as files).
package com.torneno.content;

import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

public class FileDownloadService {
  private final ContentService contentService;

  public FileDownloadService(ContentService contentService) {
    this.contentService = contentService;
  }

  /** The document with that id (decimal text) and its stored file; throws when there is none. */
  public DocumentFile getContentFile(String documentId, Integer version)
      throws InvalidContentException, InvalidVersionException, PrivilegeException, AppianStorageException {
    Long id;
    try {
      id = Long.valueOf(documentId.trim());
    } catch (NumberFormatException | NullPointerException e) {
      throw new InvalidContentException("Not a document id: " + documentId);
    }
    Document document = contentService.download(id, version, Boolean.FALSE)[0];
    return new DocumentFile(document, document.accessAsReadOnlyFile());
  }
}
