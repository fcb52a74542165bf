// Host stand-in: one validated import or inspect request: its documents and the package contents read from them.
package com.torneno.ix;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.host.Settings;
import com.torneno.ix.xml.IxPackageAccessor.PackageContents;
import com.torneno.suiteapi.knowledge.Document;

public class ImportOperation {
  /** Packages with more objects than this are inspected asynchronously (settings key {@code ix.longRunningInspectionObjects}). */
  public static final String LONG_RUNNING_OBJECTS_KEY = "ix.longRunningInspectionObjects";
  /** Whether the engine may roll an import back (settings key {@code ix.rollbackEnabled}, default true). */
  public static final String ROLLBACK_ENABLED_KEY = "ix.rollbackEnabled";

  /** Requests in progress by package document id: "inspect:" or "import:" and the user. */
  private static final Map<Long, String> IN_PROGRESS = new ConcurrentHashMap<>();

  private final Document packageDoc;
  private final Document propertiesDoc;
  private final Document secondaryPackageDoc;
  private final PackageContents packageContents;
  private final PackageContents secondaryPackageContents;
  private final Properties properties;
  private final Set<DeploymentDbScript> dbScripts;
  private Long importLogDoc;

  ImportOperation(Document packageDoc, Document propertiesDoc, Document secondaryPackageDoc, PackageContents packageContents,
      PackageContents secondaryPackageContents, Properties properties, Set<DeploymentDbScript> dbScripts) {
    this.packageDoc = packageDoc;
    this.propertiesDoc = propertiesDoc;
    this.secondaryPackageDoc = secondaryPackageDoc;
    this.packageContents = packageContents;
    this.secondaryPackageContents = secondaryPackageContents;
    this.properties = properties;
    this.dbScripts = dbScripts == null ? Collections.emptySet() : dbScripts;
  }

  /**
   * Records that a user runs a request on this package; a second import of the same package document while one runs
   * fails with IMPORT_IN_PROGRESS. The record is removed when the inspect or import ends ({@link #unregisterIxRequest}); an
   * import replaces the record of an inspect.
   */
  public static void registerIxRequest(String username, ImportOperation operation, boolean isInspect) throws ImportFacadeException {
    String kind = (isInspect ? "inspect:" : "import:") + username;
    Long id = operation.getPackageDoc().getId();
    String previous = IN_PROGRESS.putIfAbsent(id, kind);
    if (previous != null && !isInspect) {
      if (previous.startsWith("import:")) {
        throw new ImportFacadeException(ImportFacadeException.ImportFailure.IMPORT_IN_PROGRESS,
            "The package " + operation.getPackageDoc().getExternalFilename() + " is already being imported");
      }
      IN_PROGRESS.put(id, kind);
    }
  }

  /** Ends the registration of an inspect or an import of this package (an import's record outlives an inspect). */
  public static void unregisterIxRequest(ImportOperation operation, boolean isInspect) {
    IN_PROGRESS.computeIfPresent(operation.getPackageDoc().getId(),
        (id, kind) -> kind.startsWith(isInspect ? "inspect:" : "import:") ? null : kind);
  }

  public Document getPackageDoc() {
    return packageDoc;
  }

  public Document getPropertiesDoc() {
    return propertiesDoc;
  }

  public Document getSecondaryPackageDoc() {
    return secondaryPackageDoc;
  }

  public PackageContents getPackageContents() {
    return packageContents;
  }

  /** Contents of the secondary (administration settings) package, null without one. */
  public PackageContents getSecondaryPackageContents() {
    return secondaryPackageContents;
  }

  /** The import customization properties, empty without a properties document. */
  public Properties getProperties() {
    return properties;
  }

  public Set<DeploymentDbScript> getDbScripts() {
    return dbScripts;
  }

  /** Objects of the primary and the secondary package. */
  public int getObjectsInPackage() {
    return packageContents.getObjects().size()
        + (secondaryPackageContents == null ? 0 : secondaryPackageContents.getObjects().size());
  }

  public boolean isLongRunningInspection() {
    return getObjectsInPackage() > Settings.get().intValue(LONG_RUNNING_OBJECTS_KEY, 100);
  }

  public void setImportLogDoc(Long importLogDoc) {
    this.importLogDoc = importLogDoc;
  }

  public Long getImportLogDoc() {
    return importLogDoc;
  }

  public boolean isDeploymentRollbackEnabled() {
    return Settings.get().boolValue(ROLLBACK_ENABLED_KEY, true);
  }

  public boolean isImportRollbackEnabled() {
    return Settings.get().boolValue(ROLLBACK_ENABLED_KEY, true);
  }
}
