// Host stand-in: the export engine's details of a finished export (objects expected, exported, failed).
package com.torneno.object.action.export;

import java.io.Serializable;

public class ExportDetails implements Serializable {
  private static final long serialVersionUID = 1L;

  private final int numExpected;
  private final int numSuccess;
  private final int numFailed;

  public ExportDetails(int numExpected, int numSuccess, int numFailed) {
    this.numExpected = numExpected;
    this.numSuccess = numSuccess;
    this.numFailed = numFailed;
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

  @Override
  public String toString() {
    return "ExportDetails[expected=" + numExpected + ", success=" + numSuccess + ", failed=" + numFailed + "]";
  }
}
