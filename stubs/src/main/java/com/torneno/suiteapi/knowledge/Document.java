// Host stand-in: the platform's knowledge document (metadata in memory, bytes in a file under <data.dir>/content/).
package com.torneno.suiteapi.knowledge;

import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class Document extends Content {
  private String extension;
  private File file;

  public Document() {
    super(ContentConstants.TYPE_DOCUMENT, 0);
  }

  public Document(Long parentFolderId, String name, String extension) {
    this();
    setParent(parentFolderId);
    setName(name);
    this.extension = extension;
  }

  public String getExtension() {
    return extension;
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  /** The file name with its extension, e.g. {@code pkg.zip}. */
  public String getExternalFilename() {
    return extension == null || extension.isEmpty() ? getName() : getName() + "." + extension;
  }

  /** The stored bytes; set by the content service. */
  public void setFile(File file) {
    this.file = file;
  }

  /** Size of the stored bytes, 0 when nothing is stored. */
  public long getSize() {
    return file == null ? 0 : file.length();
  }

  /** The file that holds the document's bytes, to be read only. */
  public File accessAsReadOnlyFile() throws AppianStorageException {
    if (file == null || !file.isFile()) {
      throw new AppianStorageException("The document " + getId() + " has no stored content", null);
    }
    return file;
  }

  /** A new stream over the stored bytes; the caller closes it. */
  public InputStream getInputStream() throws AppianStorageException {
    try {
      return new FileInputStream(accessAsReadOnlyFile());
    } catch (IOException e) {
      throw new AppianStorageException("Cannot read the document " + getId(), e);
    }
  }
}
