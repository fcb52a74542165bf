// Host stand-in: checks of the documents of an import request before it is queued.
package com.torneno.ix;

import com.torneno.ix.ImportFacadeException.ImportFailure;
import com.torneno.suiteapi.knowledge.Document;

public class ImportUtils {
  public ImportUtils() {
  }

  /** The package must be a readable package; the secondary package, when given, too; the properties must be readable. */
  public void validatePackageDoc(Document packageDoc, Document secondaryPackageDoc, Document propertiesDoc) throws ImportFacadeException {
    if (packageDoc == null) {
      throw new ImportFacadeException(ImportFailure.INVALID_PACKAGE, "No package document was given");
    }
    ImportFacade.readPackage(packageDoc, ImportFailure.INVALID_PACKAGE);
    if (secondaryPackageDoc != null) {
      ImportFacade.readPackage(secondaryPackageDoc, ImportFailure.INVALID_SECONDARY_PACKAGE);
    }
    if (propertiesDoc != null) {
      ImportFacade.readProperties(propertiesDoc);
    }
  }
}
