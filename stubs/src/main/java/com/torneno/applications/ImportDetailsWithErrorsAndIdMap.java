// Host stand-in: the result of one import run: counts and state, the engine's diagnostics, the ids of the written objects and the backup documents.
package com.torneno.applications;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.torneno.ix.ImportDriver;

public class ImportDetailsWithErrorsAndIdMap extends ImportDetails {
  private static final long serialVersionUID = 1L;

  private final transient ImportDriver importDriver;
  private final Map<String,Long> idMap = new LinkedHashMap<>();
  private Long backupPackageId;
  private Long secondaryBackupPackageId;
  private Long backupParametersId;

  public ImportDetailsWithErrorsAndIdMap(ImportDriver importDriver) {
    this.importDriver = importDriver;
  }

  public ImportDriver getImportDriver() {
    return importDriver;
  }

  /** Package uuid to id in this environment of every object written. */
  public Map<String,Long> getIdMap() {
    return Collections.unmodifiableMap(idMap);
  }

  public void putId(String uuid, Long id) {
    idMap.put(uuid, id);
  }

  public Long getBackupPackageId() {
    return backupPackageId;
  }

  public void setBackupPackageId(Long backupPackageId) {
    this.backupPackageId = backupPackageId;
  }

  public Long getSecondaryBackupPackageId() {
    return secondaryBackupPackageId;
  }

  public void setSecondaryBackupPackageId(Long secondaryBackupPackageId) {
    this.secondaryBackupPackageId = secondaryBackupPackageId;
  }

  public Long getBackupParametersId() {
    return backupParametersId;
  }

  public void setBackupParametersId(Long backupParametersId) {
    this.backupParametersId = backupParametersId;
  }
}
