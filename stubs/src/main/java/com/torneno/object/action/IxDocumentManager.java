// Host stand-in: the platform's IX document manager (import/export documents through the content service).
package com.torneno.object.action;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.content.ExtendedContentService;
import com.torneno.core.ValueJson;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.IxPackageType;
import com.torneno.core.util.FluentDictionary;
import com.torneno.ix.xml.IxPackageAccessor;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.content.ContentUploadOutputStream;
import com.torneno.suiteapi.content.exceptions.IllegalRecursionException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;
import com.torneno.suiteapi.knowledge.Document;
import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;

/**
 * Documents of the import/export engine, kept by the content service. New documents go into the
 * IX folder unless a folder is given. Document bytes are stored as given: the "encrypted" flag of
 * the byte methods is accepted for both writing and reading, and the bytes read back are always
 * the plain bytes written.
 */
public class IxDocumentManager {
  public static final String IX_FOLDER_KEY = "###SYSTEM_IX_FOLDER";
  public static final String ASYNC_INSPECT_FOLDER_KEY = "###SYSTEM_ASYNC_INSPECT_FOLDER";
  public static final String OBJECT_TEMPLATES_FOLDER_KEY = "###SYSTEM_OBJECT_TEMPLATES_FOLDER";

  /** Writes a new document's bytes into its upload stream. */
  @FunctionalInterface
  public interface DocumentWriter {
    void write(ContentUploadOutputStream out) throws IOException;
  }

  private final LegacyServiceProvider legacyServiceProvider;
  private final GlobalizationService globalizationService;
  private final com.google.common.base.Supplier<KeyStoreConfig> keyStoreConfigSupplier;
  private final java.util.function.Supplier<HashMap<String,Long>> folderIds;
  private final Logger ixLogger;
  private final SecurityEscalator securityEscalator;

  public IxDocumentManager(LegacyServiceProvider legacyServiceProvider, GlobalizationService globalizationService,
      com.google.common.base.Supplier<KeyStoreConfig> keyStoreConfigSupplier,
      java.util.function.Supplier<HashMap<String,Long>> folderIds, Logger ixLogger, SecurityEscalator securityEscalator) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.globalizationService = globalizationService;
    this.keyStoreConfigSupplier = keyStoreConfigSupplier;
    this.folderIds = folderIds;
    this.ixLogger = ixLogger;
    this.securityEscalator = securityEscalator;
  }

  public LegacyServiceProvider getLegacyServiceProvider() {
    return legacyServiceProvider;
  }

  public Logger getIxLogger() {
    return ixLogger;
  }

  /** Locale of the deployment logs: the site's primary locale. */
  public Locale getDeploymentLogLocale() {
    return globalizationService.getPrimaryLocale();
  }

  public Long getIxFolderId() {
    return folderIds.get().get(IX_FOLDER_KEY);
  }

  public Long getAsyncInspectionFolderId() {
    return folderIds.get().get(ASYNC_INSPECT_FOLDER_KEY);
  }

  public Long getObjectTemplatesFolderId() {
    return folderIds.get().get(OBJECT_TEMPLATES_FOLDER_KEY);
  }

  public <T> T runDocumentTaskAsAdmin(Callable<T> task) {
    return securityEscalator.runAsAdmin(task);
  }

  public <T> T runDocumentTaskAsAdminWithException(Callable<T> task) throws Exception {
    return securityEscalator.runAsAdminWithException(task);
  }

  // ---------------------------------------------------------------------------------------------
  // Reading

  /** The document with that id; InvalidContentException when there is none. */
  public Document resolveDocument(Long id) throws Exception {
    Content content = legacyServiceProvider.getContentService().getVersion(id, ContentConstants.VERSION_CURRENT);
    if (!(content instanceof Document)) {
      throw new InvalidContentException("The content item " + id + " is not a document");
    }
    return (Document) content;
  }

  /** The document as an open zip file (the caller closes it). */
  public ZipFile resolveDocumentAsZip(Long id) throws Exception {
    return new ZipFile(resolveDocument(id).accessAsReadOnlyFile());
  }

  /** The document with that uuid; InvalidContentException when there is none. */
  public Document getDocumentByUuid(String uuid, ContentService contentService) throws InvalidContentException {
    Long id = contentService.getIdByUuid(uuid);
    if (id == null) {
      throw new InvalidContentException("No document with uuid " + uuid);
    }
    try {
      Content content = contentService.getVersion(id, ContentConstants.VERSION_CURRENT);
      if (!(content instanceof Document)) {
        throw new InvalidContentException("The content item " + uuid + " is not a document");
      }
      return (Document) content;
    } catch (InvalidContentException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidContentException("Cannot read the document " + uuid + ": " + e.getMessage());
    }
  }

  public byte[] readDocumentToBytes(Document document, boolean encrypted) throws Exception {
    try (InputStream in = legacyServiceProvider.getContentService().getDocumentInputStream(document.getId())) {
      return IOUtils.toByteArray(in);
    }
  }

  /** The document's text (UTF-8). */
  public String readDocumentToString(Document document, boolean encrypted) throws Exception {
    return new String(readDocumentToBytes(document, encrypted), StandardCharsets.UTF_8);
  }

  /** The JSON object held by an inspect-results document. */
  public JsonObject readInspectResultsDocToJson(Long id) throws Exception {
    return JsonParser.parseString(readDocumentToString(resolveDocument(id), false)).getAsJsonObject();
  }

  /** The value held (in the JSON form of {@link #toJson}) by an inspect-results document. */
  public TypedValue readInspectResultsDocToTypedValue(Long id, TypeService typeService) throws Exception {
    return fromJson(readDocumentToString(resolveDocument(id), false), typeService);
  }

  /**
   * The kind of the package document: APPLICATION when it holds an application, else a patch:
   * CURRENT_APP_PATCH when its objects belong to the given application (or, with none given, to
   * one application), CROSS_APP_PATCH when they belong to others or several, PATCH when they name
   * none; UNKNOWN without a readable package.
   */
  public IxPackageType detectPackageType(String appUuid, Long docId) {
    if (docId == null) {
      return IxPackageType.UNKNOWN;
    }
    IxPackageAccessor.PackageContents contents;
    try {
      contents = runDocumentTaskAsAdminWithException(() -> IxPackageAccessor.read(resolveDocument(docId).accessAsReadOnlyFile()));
    } catch (Exception e) {
      ixLogger.warn("Cannot detect the package type of the document {}: {}", docId, e.getMessage());
      return IxPackageType.UNKNOWN;
    }
    Set<String> apps = new LinkedHashSet<>(contents.getPatchApplicationUuids());
    for (IxPackageAccessor.PackageObject o : contents.getObjects()) {
      if (o.isApplication()) {
        return IxPackageType.APPLICATION;
      }
      if (o.getApplication() != null) {
        apps.add(o.getApplication());
      }
    }
    if (apps.isEmpty()) {
      return IxPackageType.PATCH;
    }
    if (apps.size() == 1 && (appUuid == null || apps.contains(appUuid))) {
      return IxPackageType.CURRENT_APP_PATCH;
    }
    return IxPackageType.CROSS_APP_PATCH;
  }

  // ---------------------------------------------------------------------------------------------
  // Writing

  /**
   * A new (permanent) document in the folder (the IX folder when null) with the given uuid (a new
   * one when null), its bytes written by the writer.
   */
  public Document createDocument(String name, String extension, DocumentWriter writer, Long folderId, String uuid)
      throws Exception {
    Document document = new Document(folderId == null ? getIxFolderId() : folderId, name, extension);
    document.setUuid(uuid);
    ContentService contentService = legacyServiceProvider.getContentService();
    Long id;
    try (ContentUploadOutputStream out = contentService.uploadDocument(document, ContentConstants.UNIQUE_NONE)) {
      id = out.getContentId();
      writer.write(out);
    }
    legacyServiceProvider.getExtendedContentService().activateAndMakePermanent(new Long[] {id});
    return resolveDocument(id);
  }

  public Document createDocument(String name, String extension, byte[] bytes, Long folderId, String uuid) throws Exception {
    return createDocument(name, extension, out -> out.write(bytes), folderId, uuid);
  }

  public Document createDocument(String name, String extension, byte[] bytes, Long folderId) throws Exception {
    return createDocument(name, extension, bytes, folderId, null);
  }

  public Document createDocument(String name, String extension, InputStream content) throws Exception {
    return createDocument(name, extension, out -> IOUtils.copy(content, out), null, null);
  }

  public Document createDocument(String name, String extension, String content) throws Exception {
    return createDocument(name, extension, content.getBytes(StandardCharsets.UTF_8), null, null);
  }

  /** A new document in the IX folder named after the file name (its extension split off); returns its id. */
  public Long createDocumentFromByteArray(String filename, byte[] bytes, Boolean encrypted) throws Exception {
    return createDocument(FilenameUtils.getBaseName(filename), FilenameUtils.getExtension(filename), bytes, null, null)
        .getId();
  }

  /** A copy (name, extension, bytes) of the document in the same folder. */
  public Document copyDocument(Long id) throws Exception {
    Document original = resolveDocument(id);
    try (InputStream in = legacyServiceProvider.getContentService().getDocumentInputStream(id)) {
      return createDocument(original.getName(), original.getExtension(), out -> IOUtils.copy(in, out), original.getParent(),
          null);
    }
  }

  // ---------------------------------------------------------------------------------------------
  // State, place, authors, deletion

  /** Makes the documents active and permanent again; fails (unchecked) when one does not exist. */
  public void reactivateDocuments(Long[] ids) {
    try {
      runDocumentTaskAsAdminWithException(() -> {
        legacyServiceProvider.getExtendedContentService().activateAndMakePermanent(ids);
        return null;
      });
    } catch (Exception e) {
      throw new IllegalStateException("Cannot reactivate the documents " + java.util.Arrays.toString(ids) + ": " + e.getMessage(), e);
    }
  }

  /** Moves the document into the IX folder and makes it active and permanent. */
  public void moveDocumentIntoIxFolderAndReactivate(Long id, boolean isAdminSettings)
      throws InvalidContentException, PrivilegeException, IllegalRecursionException {
    ExtendedContentService ecs = legacyServiceProvider.getExtendedContentService();
    Long[] ids = {id};
    ecs.activateAndMakePermanent(ids);
    ecs.move(ids, getIxFolderId());
    if (isAdminSettings) {
      setSecurityForAdminConsoleDocsNoThrow(List.of(id));
    }
  }

  /**
   * Admin-console documents belong to the administrator alone: their author list becomes the
   * administrator. Failures are logged, never thrown.
   */
  public void setSecurityForAdminConsoleDocsNoThrow(List<Long> ids) {
    String admin = SpringSecurityContextHelper.getAdministratorUsername();
    ExtendedContentService ecs = legacyServiceProvider.getExtendedContentService();
    for (Long id : ids) {
      if (id == null) {
        continue;
      }
      try {
        ecs.setAuthors(id, Set.of(admin));
      } catch (Exception e) {
        ixLogger.warn("Cannot restrict the admin console document {}: {}", id, e.getMessage());
      }
    }
  }

  /** Adds the user to the document's authors when the id names a document; otherwise nothing happens. */
  public void addUserToAuthorListIfValidDocument(Long id, String username) {
    if (id == null || username == null) {
      return;
    }
    try {
      runDocumentTaskAsAdminWithException(() -> {
        resolveDocument(id);
        legacyServiceProvider.getExtendedContentService().addAuthor(id, username);
        return null;
      });
    } catch (Exception e) {
      ixLogger.warn("Cannot add {} to the authors of the document {}: {}", username, id, e.getMessage());
    }
  }

  /**
   * Deletes the document when it is temporary (uploaded and never made permanent); a permanent
   * document is kept. Failures are logged, never thrown.
   */
  public void deleteTemporaryDocument(Long id) {
    if (id == null) {
      return;
    }
    try {
      runDocumentTaskAsAdminWithException(() -> {
        Document document = resolveDocument(id);
        if (document.isTemporary()) {
          legacyServiceProvider.getContentService().delete(id, Boolean.FALSE);
        } else {
          ixLogger.info("The document {} is not temporary; it is kept", id);
        }
        return null;
      });
    } catch (Exception e) {
      ixLogger.warn("Cannot delete the temporary document {}: {}", id, e.getMessage());
    }
  }

  /** Deletes the document with that uuid; false when there is none or it cannot be deleted. */
  public boolean deleteDocumentByUuid(String uuid) {
    ContentService contentService = legacyServiceProvider.getContentService();
    Long id = contentService.getIdByUuid(uuid);
    if (id == null) {
      return false;
    }
    try {
      contentService.delete(id, Boolean.FALSE);
      return true;
    } catch (InvalidContentException | PrivilegeException | com.torneno.suiteapi.content.exceptions.HasChildrenException e) {
      ixLogger.warn("Cannot delete the document {}: {}", uuid, e.getMessage());
      return false;
    }
  }

  // ---------------------------------------------------------------------------------------------
  // JSON form of values (one environment writes it, another reads it)

  public static String toJson(TypedValue typedValue, TypeService typeService) {
    return ValueJson.toJson(typedValue);
  }

  public static TypedValue fromJson(String json, TypeService typeService) {
    return ValueJson.typedValueFromJson(json);
  }

  public static String getDictionaryAsString(Value value, TypeService typeService) {
    return ValueJson.toJson(value);
  }

  public static String getDictionaryAsString(FluentDictionary dictionary, TypeService typeService) {
    return ValueJson.toJson(dictionary.toValue());
  }
}
