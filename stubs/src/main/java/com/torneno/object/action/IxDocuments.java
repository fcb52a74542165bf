// Host stand-in: the document work of the import/export engine (packages, logs, backups) through the content service.
package com.torneno.object.action;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.ContentUploadOutputStream;
import com.torneno.suiteapi.knowledge.Document;

final class IxDocuments {
  private IxDocuments() {
  }

  static Document resolve(LegacyServiceProvider services, Long docId) throws Exception {
    return services.getContentService().download(docId, ContentConstants.VERSION_CURRENT, Boolean.FALSE)[0];
  }

  /** Stores the bytes as a new document in the IX folder and returns its id. */
  static Long create(LegacyServiceProvider services, String name, String extension, byte[] bytes) throws Exception {
    ContentService contentService = services.getContentService();
    Long folderId = contentService.getIdByUuid(ContentService.FOLDER_IX);
    Document document = new Document(folderId, name, extension);
    ContentUploadOutputStream out = contentService.uploadDocument(document, ContentConstants.UNIQUE_NONE);
    try {
      out.write(bytes);
    } finally {
      out.close();
    }
    return out.getContentId();
  }

  /** Appends the lines (CRLF after each) to the document; nothing when the id is null. */
  static void appendLines(LegacyServiceProvider services, Long docId, List<String> lines) throws Exception {
    if (docId == null || lines.isEmpty()) {
      return;
    }
    Document log = resolve(services, docId);
    StringBuilder text = new StringBuilder();
    for (String line : lines) {
      text.append(line).append("\r\n");
    }
    try (OutputStream out = services.getExtendedContentService().appendToDocument(log)) {
      out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new IOException("Cannot write to the log document " + docId + ": " + e.getMessage(), e);
    }
  }
}
