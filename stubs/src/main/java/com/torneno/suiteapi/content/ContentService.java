// Host stand-in: the platform's content service: folders and document metadata in memory, document bytes as files under <data.dir>/content/.
package com.torneno.suiteapi.content;

import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultList;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.AppianStorageException;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.StorageLimitException;
import com.torneno.suiteapi.content.exceptions.DuplicateUuidException;
import com.torneno.suiteapi.content.exceptions.HasChildrenException;
import com.torneno.suiteapi.content.exceptions.InsufficientNameUniquenessException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.content.exceptions.InvalidTypeMaskException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.knowledge.KnowledgeFolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One store per environment. Items are kept by id; callers always get copies. A document's bytes
 * live in {@code <dir>/<id>}; the metadata lives only as long as the process, so the folder is
 * emptied when the store starts.
 */
public class ContentService {
  private static final Logger LOG = LoggerFactory.getLogger(ContentService.class);

  /** Uuids and names of the fixed system folders, created under the root when the store starts. */
  public static final String FOLDER_IX = "SYSTEM_FOLDER_IX";
  public static final String FOLDER_ASYNC_INSPECTION = "SYSTEM_FOLDER_IX_ASYNC_INSPECTION";
  public static final String FOLDER_OBJECT_TEMPLATES = "SYSTEM_FOLDER_IX_OBJECT_TEMPLATES";
  public static final String FOLDER_PACKAGES = "SYSTEM_FOLDER_DEPLOYMENT_PACKAGES";
  public static final String FOLDER_PLUGINS = "SYSTEM_FOLDER_PLUGIN_DEPLOYMENT";
  private static final String[][] FIXED_FOLDERS = {
      {FOLDER_IX, "###SYSTEM_IX_FOLDER"},
      {FOLDER_ASYNC_INSPECTION, "###SYSTEM_ASYNC_INSPECT_FOLDER"},
      {FOLDER_OBJECT_TEMPLATES, "###SYSTEM_OBJECT_TEMPLATES_FOLDER"},
      {FOLDER_PACKAGES, "###SYSTEM_DEPLOYMENT_PACKAGES_FOLDER"},
      {FOLDER_PLUGINS, "###SYSTEM_DEPLOYMENT_PLUGIN_FOLDER"}};

  /** Items kept by another service (the applications) that the content queries also find. */
  public interface ItemSource {
    /** The item with that id, or null. */
    Content getItem(Long id);

    /** Id of the item with that uuid, or null. */
    Long getItemId(String uuid);
  }

  private final File dir;
  private final List<ItemSource> sources = new CopyOnWriteArrayList<>();
  private final Map<Long,Content> items = new LinkedHashMap<>();
  private final Map<String,Long> idsByUuid = new HashMap<>();
  private long nextId;

  /**
   * @param dir folder of the document bytes
   * @param firstId the first id to hand out (ids below it are kept for items registered with their
   *     own ids, such as the seed applications)
   */
  public ContentService(File dir, long firstId) {
    this.dir = dir;
    this.nextId = firstId;
    try {
      if (dir.isDirectory()) {
        FileUtils.cleanDirectory(dir);
      }
      Files.createDirectories(dir.toPath());
    } catch (IOException e) {
      throw new IllegalStateException("Cannot prepare the content folder " + dir, e);
    }
    KnowledgeFolder root = new KnowledgeFolder();
    root.setName("###KNOWLEDGE_ROOT");
    root.setUuid("SYSTEM_FOLDER_KNOWLEDGE_ROOT");
    root.setId(ContentConstants.KNOWLEDGE_ROOT);
    put(root);
    for (String[] f : FIXED_FOLDERS) {
      KnowledgeFolder folder = new KnowledgeFolder();
      folder.setUuid(f[0]);
      folder.setName(f[1]);
      folder.setParent(ContentConstants.KNOWLEDGE_ROOT);
      folder.setId(nextId++);
      put(folder);
    }
    LOG.info("Content store in {}: fixed folders {}", dir, idsByUuid);
  }

  private void put(Content c) {
    long now = System.currentTimeMillis();
    if (c.getCreatedTs() == 0) {
      c.setCreatedTs(now);
    }
    c.setModifiedTs(now);
    if (c instanceof Document) {
      ((Document) c).setFile(new File(dir, String.valueOf(c.getId())));
    }
    items.put(c.getId(), c);
    idsByUuid.put(c.getUuid(), c.getId());
  }

  /** Replaces the stored record of an existing item (same id) by a copy of the given one. */
  public synchronized void update(Content content) throws InvalidContentException {
    Content old = items.get(content.getId());
    if (old == null) {
      throw new InvalidContentException("No stored content item with id " + content.getId());
    }
    if (!old.getUuid().equals(content.getUuid())) {
      throw new InvalidContentException("The uuid of the item " + content.getId() + " cannot change");
    }
    put(content.copy());
  }

  /** Adds a source of items kept elsewhere; its ids must not clash with the ids handed out here. */
  public void addSource(ItemSource source) {
    sources.add(source);
  }

  /** The stored item or a source's item with that id, or null. */
  private Content find(Long id) {
    if (id == null) {
      return null;
    }
    Content c = items.get(id);
    for (int i = 0; c == null && i < sources.size(); i++) {
      c = sources.get(i).getItem(id);
    }
    return c;
  }

  protected synchronized Content require(Long id) throws InvalidContentException {
    Content c = find(id);
    if (c == null) {
      throw new InvalidContentException("No content item with id " + id);
    }
    return c;
  }

  protected synchronized Document requireDocument(Long id) throws InvalidContentException {
    Content c = require(id);
    if (!(c instanceof Document)) {
      throw new InvalidContentException("The content item " + id + " is not a document");
    }
    return (Document) c;
  }

  private static void requireCurrent(Integer version) throws InvalidVersionException {
    if (version != null && !ContentConstants.VERSION_CURRENT.equals(version)) {
      throw new InvalidVersionException("Only the current version is kept; version " + version + " was asked for");
    }
  }

  private static String currentUsername() {
    try {
      return SpringSecurityContextHelper.getCurrentUsername();
    } catch (RuntimeException e) {
      return null;
    }
  }

  /** Id of the item with that uuid, or null when there is none. */
  public synchronized Long getIdByUuid(String uuid) {
    if (uuid == null) {
      return null;
    }
    Long id = idsByUuid.get(uuid);
    for (int i = 0; id == null && i < sources.size(); i++) {
      id = sources.get(i).getItemId(uuid);
    }
    return id;
  }

  /** Ids in the order of the uuids; null for an unknown uuid. */
  public synchronized Long[] getIdsByUuid(String[] uuids) {
    Long[] ids = new Long[uuids.length];
    for (int i = 0; i < uuids.length; i++) {
      ids[i] = getIdByUuid(uuids[i]);
    }
    return ids;
  }

  public synchronized Content getVersion(Long id, Integer version)
      throws InvalidContentException, InvalidVersionException, PrivilegeException {
    requireCurrent(version);
    return require(id).copy();
  }

  public synchronized Content getVersion(String uuid, Integer version)
      throws InvalidContentException, InvalidVersionException, PrivilegeException {
    Long id = getIdByUuid(uuid);
    if (id == null) {
      throw new InvalidContentException("No content item with uuid " + uuid);
    }
    return getVersion(id, version);
  }

  /** The document (one element; a document has one version here). */
  public synchronized Document[] download(Long id, Integer version, Boolean checkout)
      throws InvalidContentException, InvalidVersionException, PrivilegeException {
    requireCurrent(version);
    return new Document[] {(Document) requireDocument(id).copy()};
  }

  /** The items of the ids that exist, sorted by the column, one page of them ({@code batch} -1 = all). */
  public synchronized ResultPage getVersionsPaging(Long[] ids, Integer version, int start, int batch, Integer sortColumn,
      Integer sortOrder) {
    List<Content> found = new ArrayList<>();
    for (Long id : ids) {
      Content c = find(id);
      if (c != null) {
        found.add(c.copy());
      }
    }
    Comparator<Content> order = ContentConstants.COLUMN_NAME.equals(sortColumn)
        ? Comparator.comparing(Content::getName, Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER))
        : Comparator.comparing(Content::getId);
    if (sortOrder != null && !sortOrder.equals(Constants.SORT_ORDER_ASCENDING)) {
      order = order.reversed();
    }
    found.sort(order);
    int from = Math.min(Math.max(start, 0), found.size());
    int to = batch < 0 ? found.size() : Math.min(found.size(), from + batch);
    return new ResultPage(found.subList(from, to).toArray(new Content[0]));
  }

  /** The items in the order of the ids; null and result code 0 for a missing item or one outside the type mask. */
  public synchronized ResultList getVersionsList(Long[] ids, Integer version, int typeMask)
      throws InvalidTypeMaskException, InvalidVersionException {
    requireCurrent(version);
    return getContentList(ids, typeMask);
  }

  /** Like {@link #getVersionsList} for the current versions. */
  public synchronized ResultList getContentList(Long[] ids, Integer typeMask) throws InvalidTypeMaskException {
    if (typeMask == null || typeMask == 0 || (typeMask & ~ContentConstants.TYPE_ALL) != 0) {
      throw new InvalidTypeMaskException("Invalid content type mask " + typeMask);
    }
    Content[] results = new Content[ids.length];
    Integer[] codes = new Integer[ids.length];
    for (int i = 0; i < ids.length; i++) {
      Content c = find(ids[i]);
      boolean ok = c != null && (c.getType() & typeMask) != 0;
      results[i] = ok ? c.copy() : null;
      codes[i] = ok ? ResultList.FOUND : ResultList.NOT_FOUND;
    }
    return new ResultList(narrow(results), codes);
  }

  /** An array whose runtime class is that of the common class of its items (e.g. Application[]). */
  private static Content[] narrow(Content[] results) {
    Class<?> common = null;
    for (Content c : results) {
      if (c != null) {
        common = common == null || c.getClass() == common ? c.getClass() : Content.class;
      }
    }
    if (common == null || common == Content.class) {
      return results;
    }
    Content[] out = (Content[]) Array.newInstance(common, results.length);
    System.arraycopy(results, 0, out, 0, results.length);
    return out;
  }

  /** Creates a folder; returns its id. */
  public synchronized Long create(Folder folder, Integer unique) throws InvalidContentException, StorageLimitException,
      PrivilegeException, InsufficientNameUniquenessException, DuplicateUuidException {
    Folder f = (Folder) folder.copy();
    prepareNew(f, unique);
    put(f);
    LOG.info("Created folder {}", f);
    return f.getId();
  }

  private void prepareNew(Content c, Integer unique)
      throws InvalidContentException, InsufficientNameUniquenessException, DuplicateUuidException {
    Content parent = require(c.getParent());
    if (!(parent instanceof Folder)) {
      throw new InvalidContentException("The parent " + c.getParent() + " is not a folder");
    }
    if (c.getUuid() != null && idsByUuid.containsKey(c.getUuid())) {
      throw new DuplicateUuidException("An item with the uuid " + c.getUuid() + " exists");
    }
    if (unique != null && !ContentConstants.UNIQUE_NONE.equals(unique)) {
      for (Content other : items.values()) {
        if (c.getParent().equals(other.getParent()) && other.getType().equals(c.getType())
            && other.getName() != null && other.getName().equalsIgnoreCase(c.getName())) {
          throw new InsufficientNameUniquenessException("The folder " + c.getParent() + " already holds " + c.getName());
        }
      }
    }
    c.setId(nextId++);
    if (c.getUuid() == null) {
      c.setUuid(UUID.randomUUID().toString());
    }
    String user = currentUsername();
    if (user != null) {
      c.getAuthors().add(user);
    }
  }

  /**
   * Creates the document at once (its id is known while the stream is open, the document is empty
   * until then) and stores the written bytes when the stream is closed. A new document is
   * temporary until it is made permanent ({@code ExtendedContentService.activateAndMakePermanent}).
   */
  public ContentUploadOutputStream uploadDocument(Document document, Integer unique)
      throws InvalidContentException, StorageLimitException, PrivilegeException, InsufficientNameUniquenessException,
      DuplicateUuidException {
    Document d;
    synchronized (this) {
      d = (Document) document.copy();
      d.setTemporary(true);
      prepareNew(d, unique);
      put(d);
    }
    File target = new File(dir, String.valueOf(d.getId()));
    File part = new File(dir, d.getId() + ".part");
    Long id = d.getId();
    try {
      OutputStream out = new FileOutputStream(part);
      LOG.info("Uploading document {}", d);
      return new ContentUploadOutputStream(out, id,
          () -> Files.move(part.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING));
    } catch (IOException e) {
      synchronized (this) {
        items.remove(id);
        idsByUuid.remove(d.getUuid());
      }
      throw new InvalidContentException("Cannot store the document " + d.getExternalFilename() + ": " + e.getMessage());
    }
  }

  /** A new stream over the document's bytes; the caller closes it. */
  public InputStream getDocumentInputStream(Long id) throws InvalidContentException, AppianStorageException {
    File file = storageFile(requireDocument(id));
    try {
      return new FileInputStream(file);
    } catch (IOException e) {
      throw new AppianStorageException("Cannot read the document " + id, e);
    }
  }

  /** Path of the file that holds the document's bytes. */
  public String getDocumentStoragePath(Long id) throws InvalidContentException {
    return storageFile(requireDocument(id)).getAbsolutePath();
  }

  protected File storageFile(Document d) {
    return new File(dir, String.valueOf(d.getId()));
  }

  /**
   * Deletes the item. With {@code toRecycleBin} it is only deactivated (and can be reactivated);
   * otherwise the item and its bytes are gone. A folder that still holds items cannot be deleted.
   */
  public void delete(Long id, Boolean toRecycleBin) throws InvalidContentException, HasChildrenException, PrivilegeException {
    delete(new Long[] {id}, toRecycleBin);
  }

  public synchronized void delete(Long[] ids, Boolean toRecycleBin)
      throws InvalidContentException, HasChildrenException, PrivilegeException {
    for (Long id : ids) {
      Content c = require(id);
      if (!items.containsKey(id)) {
        throw new InvalidContentException("The item " + id + " is not a document or folder");
      }
      if (c.getId().equals(ContentConstants.KNOWLEDGE_ROOT)) {
        throw new PrivilegeException("The root folder cannot be deleted");
      }
      if (c instanceof Folder && items.values().stream().anyMatch(o -> id.equals(o.getParent()))) {
        throw new HasChildrenException("The folder " + id + " is not empty");
      }
    }
    for (Long id : ids) {
      Content c = items.get(id);
      if (c == null) {
        continue;
      }
      if (Boolean.TRUE.equals(toRecycleBin)) {
        c.setActive(false);
      } else {
        items.remove(id);
        idsByUuid.remove(c.getUuid());
        if (c instanceof Document) {
          storageFile((Document) c).delete();
        }
      }
      LOG.info("Deleted {}{}", c, Boolean.TRUE.equals(toRecycleBin) ? " (deactivated)" : "");
    }
  }

  @Override
  public String toString() {
    return "ContentService[" + dir + "]";
  }
}
