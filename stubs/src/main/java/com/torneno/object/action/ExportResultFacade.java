// Host stand-in: the result of one export: counts and the documents written (package zip, export log).
package com.torneno.object.action;

public class ExportResultFacade {
  private final int numExpected;
  private final int numSuccess;
  private final int numFailed;
  private final Long packageDocId;
  private final Long exportLogDocId;

  public ExportResultFacade(int numExpected, int numSuccess, int numFailed, Long packageDocId, Long exportLogDocId) {
    this.numExpected = numExpected;
    this.numSuccess = numSuccess;
    this.numFailed = numFailed;
    this.packageDocId = packageDocId;
    this.exportLogDocId = exportLogDocId;
  }

  public int getNumExpected() {
    return numExpected;
  }

  public int getNumSuccess() {
    return numSuccess;
  }

  public int getNumFailed() {
    return numFailed;
  }

  public Long getPackageDocId() {
    return packageDocId;
  }

  public Long getExportLogDocId() {
    return exportLogDocId;
  }
}
