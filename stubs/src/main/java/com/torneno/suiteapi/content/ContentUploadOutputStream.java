// Host stand-in: the platform's upload stream of a document (the document exists while the stream is open; its bytes are committed on close).
package com.torneno.suiteapi.content;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ContentUploadOutputStream extends FilterOutputStream {
  /** What happens when the stream is closed. */
  public interface Committer {
    void commit() throws IOException;
  }

  private final Long contentId;
  private final Committer committer;
  private boolean closed;

  public ContentUploadOutputStream(OutputStream out, Long contentId, Committer committer) {
    super(out);
    this.contentId = contentId;
    this.committer = committer;
  }

  /** Id of the document being written. */
  public Long getContentId() {
    return contentId;
  }

  /** The approval of this upload: the id of the document being written. */
  public Approval getApproval() {
    return new Approval(contentId);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    out.write(b, off, len);
  }

  @Override
  public void close() throws IOException {
    if (closed) {
      return;
    }
    closed = true;
    super.close();
    committer.commit();
  }
}
