// Host stand-in: a diagnostic about one package object.
package com.torneno.ix.diagnostics;

public class PackageObjectDiagnostic {
  private final ObjectDetails object;
  private final Diagnostic diagnostic;

  public PackageObjectDiagnostic(ObjectDetails object, Diagnostic diagnostic) {
    this.object = object;
    this.diagnostic = diagnostic;
  }

  public ObjectDetails getObject() {
    return object;
  }

  public Diagnostic getDiagnostic() {
    return diagnostic;
  }
}
