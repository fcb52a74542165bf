// Host stand-in: the platform's downloadable document file (the document and the file with its bytes).
package com.torneno.content;

import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DocumentFile {
  private final Document document;
  private final File file;

  public DocumentFile(Document document, File file) {
    this.document = document;
    this.file = file;
  }

  public Document getDocument() {
    return document;
  }

  /** The file name with its extension. */
  public String getName() {
    return document.getExternalFilename();
  }

  public File getFile() {
    return file;
  }

  public long getSize() {
    return file.length();
  }

  public InputStream getInputStream() throws IOException {
    return new FileInputStream(file);
  }
}
