// Host stand-in: the counts and state of one import (kept on the IMPORTED deployment event and sent between environments).
package com.torneno.applications;

import java.io.Serializable;
import java.util.Locale;

public class ImportDetails implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum State {
    Success, Warnings, Errors
  }

  private State state = State.Success;
  private int numFailed;
  private int numImported;
  private int numExpected;
  private int numSkipped;
  private int numMissingGroupErrors;
  private int numWarnings;
  private Boolean isRolledBack = Boolean.FALSE;
  private ImportDetails rollbackImportDetails;

  public ImportDetails() {
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public int getNumFailed() {
    return numFailed;
  }

  public void setNumFailed(int numFailed) {
    this.numFailed = numFailed;
  }

  public int getNumImported() {
    return numImported;
  }

  public void setNumImported(int numImported) {
    this.numImported = numImported;
  }

  public int getNumExpected() {
    return numExpected;
  }

  public void setNumExpected(int numExpected) {
    this.numExpected = numExpected;
  }

  public int getNumSkipped() {
    return numSkipped;
  }

  public void setNumSkipped(int numSkipped) {
    this.numSkipped = numSkipped;
  }

  public int getNumMissingGroupErrors() {
    return numMissingGroupErrors;
  }

  public void setNumMissingGroupErrors(int numMissingGroupErrors) {
    this.numMissingGroupErrors = numMissingGroupErrors;
  }

  public int getNumWarnings() {
    return numWarnings;
  }

  public void setNumWarnings(int numWarnings) {
    this.numWarnings = numWarnings;
  }

  public boolean isRolledBack() {
    return Boolean.TRUE.equals(isRolledBack);
  }

  public void setIsRolledBack(Boolean isRolledBack) {
    this.isRolledBack = isRolledBack;
  }

  public ImportDetails getRollbackImportDetails() {
    return rollbackImportDetails;
  }

  public void setRollbackImportDetails(ImportDetails rollbackImportDetails) {
    this.rollbackImportDetails = rollbackImportDetails;
  }

  /** One line with the counts, e.g. {@code 5 objects expected: 3 imported, 2 skipped, 0 failed, 0 warnings}. */
  public String generateImportSummary(Locale locale) {
    StringBuilder s = new StringBuilder().append(numExpected).append(" objects expected: ").append(numImported).append(" imported, ")
        .append(numSkipped).append(" skipped, ").append(numFailed).append(" failed, ").append(numWarnings).append(" warnings");
    if (numMissingGroupErrors > 0) {
      s.append(", ").append(numMissingGroupErrors).append(" missing groups");
    }
    if (isRolledBack()) {
      s.append("; rolled back").append(rollbackImportDetails == null ? "" : " (" + rollbackImportDetails.getNumImported() + " objects restored)");
    }
    return s.toString();
  }

  @Override
  public String toString() {
    return "ImportDetails[" + state + ", " + generateImportSummary(Locale.ROOT) + "]";
  }
}
