// Host stand-in: receives the diagnostics of an import of customization properties without a package.
package com.torneno.ix.icf;

import com.torneno.ix.diagnostics.Diagnostic;

@FunctionalInterface
public interface NonPackageDiagnosticConsumer {
  void accept(String uuid, Long id, boolean includeDestinationId, Diagnostic message);
}
