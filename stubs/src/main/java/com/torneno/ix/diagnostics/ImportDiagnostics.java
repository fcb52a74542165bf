// Host stand-in: everything an import reported: errors, warnings, infos and the details of every object by change status.
package com.torneno.ix.diagnostics;

import java.util.EnumMap;
import java.util.Map;

import com.torneno.ix.Haul.ImportChangeStatus;

public class ImportDiagnostics {
  private final Diagnostics errors = new Diagnostics();
  private final Diagnostics warnings = new Diagnostics();
  private final Diagnostics infos = new Diagnostics();
  private final Map<ImportChangeStatus, Diagnostics.ObjectDetailsMapTypeMap> byStatus = new EnumMap<>(ImportChangeStatus.class);

  public Diagnostics getErrors() {
    return errors;
  }

  public Diagnostics getWarnings() {
    return warnings;
  }

  /** Records one object of the package with its change status. */
  public synchronized void addObject(ObjectDetails details) {
    byStatus.computeIfAbsent(details.getChangeStatus(), s -> new Diagnostics.ObjectDetailsMapTypeMap()).put(details);
  }

  /** Records a diagnostic about one object in the list of its level. */
  public void report(ObjectDetails details, Diagnostic diagnostic) {
    PackageObjectDiagnostic d = new PackageObjectDiagnostic(details, diagnostic);
    switch (diagnostic.getLevel()) {
      case ERROR:
        errors.add(d);
        break;
      case WARN:
        warnings.add(d);
        break;
      default:
        infos.add(d);
    }
  }

  /** The objects of the package with the given change status (empty when none). */
  public synchronized Diagnostics.ObjectDetailsMapTypeMap getObjectDetailsByStatus(ImportChangeStatus status) {
    Diagnostics.ObjectDetailsMapTypeMap m = byStatus.get(status);
    return m == null ? new Diagnostics.ObjectDetailsMapTypeMap() : m;
  }
}
