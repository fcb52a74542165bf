// Host stand-in: the rollback policy of one import (type, fail fast, keep a backup package).
package com.torneno.ix.transaction;

public class ImportRollbackPolicy {
  public static final ImportRollbackPolicy DISABLED_ROLLBACK_POLICY = new ImportRollbackPolicy(ImportRollbackType.NONE, false, false);

  private final ImportRollbackType rollbackType;
  private final boolean failFast;
  private final boolean backupSaved;

  public ImportRollbackPolicy(ImportRollbackType rollbackType, boolean failFast, boolean backupSaved) {
    this.rollbackType = rollbackType == null ? ImportRollbackType.NONE : rollbackType;
    this.failFast = failFast;
    this.backupSaved = backupSaved;
  }

  public ImportRollbackType getRollbackType() {
    return rollbackType;
  }

  public boolean isFailFast() {
    return failFast;
  }

  public boolean isBackupSaved() {
    return backupSaved;
  }

  public boolean isRollbackEnabled() {
    return rollbackType == ImportRollbackType.ROLLBACK_ON_ERROR;
  }

  @Override
  public String toString() {
    return "ImportRollbackPolicy[" + rollbackType + ", failFast=" + failFast + ", backupSaved=" + backupSaved + "]";
  }
}
