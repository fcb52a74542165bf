// Host stand-in: the import engine's driver of one import run; holds what the run reported.
package com.torneno.ix;

import com.torneno.ix.diagnostics.ImportDiagnostics;

public class ImportDriver {
  private final ImportDiagnostics diagnostics;

  public ImportDriver(ImportDiagnostics diagnostics) {
    this.diagnostics = diagnostics;
  }

  public ImportDiagnostics getDiagnostics() {
    return diagnostics;
  }
}
