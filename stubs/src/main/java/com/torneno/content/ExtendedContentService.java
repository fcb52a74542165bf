// Host stand-in: the platform's extended content service (appending, overwriting, moving and activating documents).
package com.torneno.content;

import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.Folder;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtendedContentService extends ContentService {
  private static final Logger LOG = LoggerFactory.getLogger(ExtendedContentService.class);

  public ExtendedContentService(File dir, long firstId) {
    super(dir, firstId);
  }

  /** A stream that adds to the end of the document's bytes (the earlier bytes are kept). */
  public OutputStream appendToDocument(Document document) throws InvalidContentException, IOException {
    Document d = requireDocument(document.getId());
    return new FileOutputStream(storageFile(d), true);
  }

  /** Replaces the document's bytes by the stream's. */
  public void overwriteDocument(Long id, InputStream content) throws InvalidContentException, IOException {
    Document d = requireDocument(id);
    File target = storageFile(d);
    File part = new File(target.getPath() + ".part");
    Files.copy(content, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
    Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    touch(d);
  }

  private synchronized void touch(Content c) throws InvalidContentException {
    update(c);
  }

  /** Makes the items active and permanent (no longer temporary). */
  public synchronized void activateAndMakePermanent(Long[] ids) throws InvalidContentException, PrivilegeException {
    for (Long id : ids) {
      require(id);
    }
    for (Long id : ids) {
      Content c = require(id).copy();
      c.setActive(true);
      c.setTemporary(false);
      update(c);
    }
  }

  /** Moves the items into the folder. */
  public synchronized void move(Long[] ids, Long folderId)
      throws InvalidContentException, PrivilegeException, IllegalRecursionException {
    Content target = require(folderId);
    if (!(target instanceof Folder)) {
      throw new InvalidContentException("The target " + folderId + " is not a folder");
    }
    for (Long id : ids) {
      require(id);
      for (Long p = folderId; p != null; p = require(p).getParent()) {
        if (p.equals(id)) {
          throw new IllegalRecursionException("The item " + id + " cannot move into its own folder " + folderId);
        }
      }
    }
    for (Long id : ids) {
      Content c = require(id).copy();
      c.setParent(folderId);
      update(c);
      LOG.info("Moved {} into the folder {}", c, folderId);
    }
  }

  /** The current versions of the items, in the order of the ids. */
  public synchronized Content[] getVersions(Long[] ids, Integer version)
      throws InvalidContentException, InvalidVersionException, PrivilegeException {
    List<Content> out = new ArrayList<>();
    for (Long id : ids) {
      out.add(getVersion(id, version));
    }
    return out.toArray(new Content[0]);
  }

  /** Replaces the authors of the item. */
  public synchronized void setAuthors(Long id, Set<String> usernames) throws InvalidContentException {
    Content c = require(id).copy();
    c.getAuthors().clear();
    c.getAuthors().addAll(usernames);
    update(c);
  }

  /** Adds the user to the authors of the item. */
  public synchronized void addAuthor(Long id, String username) throws InvalidContentException {
    Content c = require(id).copy();
    c.getAuthors().add(username);
    update(c);
  }
}
