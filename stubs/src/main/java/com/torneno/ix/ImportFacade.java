// Host stand-in: the import engine's entry point: opens and validates the documents of an import or inspect request.
package com.torneno.ix;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torneno.common.AppianVersion;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.designdeployments.persistence.DeploymentDbScript;
import com.torneno.host.Settings;
import com.torneno.ix.ImportFacadeException.ImportFailure;
import com.torneno.ix.xml.InvalidPackageException;
import com.torneno.ix.xml.IxPackageAccessor;
import com.torneno.ix.xml.IxPackageAccessor.PackageContents;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.knowledge.Document;

public class ImportFacade {
  private static final Logger LOG = LoggerFactory.getLogger(ImportFacade.class);

  private final LegacyServiceProvider legacyServiceProvider;

  public ImportFacade(LegacyServiceProvider legacyServiceProvider) {
    this.legacyServiceProvider = legacyServiceProvider;
  }

  /**
   * Reads the package (required), the secondary package and the properties document (both optional). A package that
   * is missing, not a zip, holds no object or comes from a later platform version fails with INVALID_PACKAGE; the
   * same for the secondary package with INVALID_SECONDARY_PACKAGE and for the properties with INVALID_PARAMETER_FILE.
   */
  public ImportOperation createAndValidateImportOperation(Long packageDocId, Long propertiesDocId, Long secondaryPackageDocId,
      Set<DeploymentDbScript> dbScripts) throws ImportFacadeException {
    if (packageDocId == null) {
      throw new ImportFacadeException(ImportFailure.INVALID_PACKAGE, "No package document was given");
    }
    Document packageDoc = resolve(packageDocId, ImportFailure.INVALID_PACKAGE);
    PackageContents contents = readPackage(packageDoc, ImportFailure.INVALID_PACKAGE);
    Document secondaryDoc = null;
    PackageContents secondaryContents = null;
    if (secondaryPackageDocId != null) {
      secondaryDoc = resolve(secondaryPackageDocId, ImportFailure.INVALID_SECONDARY_PACKAGE);
      secondaryContents = readPackage(secondaryDoc, ImportFailure.INVALID_SECONDARY_PACKAGE);
    }
    Document propertiesDoc = null;
    Properties properties = new Properties();
    if (propertiesDocId != null) {
      propertiesDoc = resolve(propertiesDocId, ImportFailure.INVALID_PARAMETER_FILE);
      properties = readProperties(propertiesDoc);
    }
    LOG.debug("Import operation on {}: {} objects", packageDoc.getExternalFilename(), contents.getObjects().size());
    return new ImportOperation(packageDoc, propertiesDoc, secondaryDoc, contents, secondaryContents, properties, dbScripts);
  }

  Document resolve(Long docId, ImportFailure failure) throws ImportFacadeException {
    try {
      return legacyServiceProvider.getContentService().download(docId, ContentConstants.VERSION_CURRENT, Boolean.FALSE)[0];
    } catch (Exception e) {
      throw new ImportFacadeException(failure, "The document " + docId + " cannot be read: " + e.getMessage(), e);
    }
  }

  static PackageContents readPackage(Document doc, ImportFailure failure) throws ImportFacadeException {
    PackageContents contents;
    try {
      contents = IxPackageAccessor.read(doc.accessAsReadOnlyFile());
    } catch (InvalidPackageException e) {
      throw new ImportFacadeException(failure, doc.getExternalFilename() + ": " + e.getMessage(), e);
    } catch (Exception e) {
      throw new ImportFacadeException(failure, doc.getExternalFilename() + " cannot be read: " + e.getMessage(), e);
    }
    String localVersion = Settings.get().value("version");
    if (contents.getPlatformVersion() != null && localVersion != null
        && !IxPackageAccessor.importAllowedBetween(AppianVersion.parseVersion(contents.getPlatformVersion()),
            AppianVersion.parseVersion(localVersion))) {
      throw new ImportFacadeException(failure, doc.getExternalFilename() + " was exported on version " + contents.getPlatformVersion()
          + ", which is later than this environment's version " + localVersion);
    }
    return contents;
  }

  static Properties readProperties(Document doc) throws ImportFacadeException {
    Properties properties = new Properties();
    try (InputStream in = doc.getInputStream()) {
      properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new ImportFacadeException(ImportFailure.INVALID_PARAMETER_FILE,
          doc.getExternalFilename() + " is not a readable properties file: " + e.getMessage(), e);
    }
    return properties;
  }
}
