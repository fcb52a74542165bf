// Host stand-in: the diagnostics of one level collected by an import, and the object-details map by type.
package com.torneno.ix.diagnostics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.torneno.ix.Type;

public class Diagnostics {
  private final List<PackageObjectDiagnostic> packageDiagnostics = new ArrayList<>();
  private final List<Diagnostic> otherDiagnostics = new ArrayList<>();

  public synchronized void add(PackageObjectDiagnostic diagnostic) {
    packageDiagnostics.add(diagnostic);
  }

  public synchronized void add(Diagnostic diagnostic) {
    otherDiagnostics.add(diagnostic);
  }

  /** The diagnostics about package objects, in the order they were reported. */
  public synchronized List<PackageObjectDiagnostic> getAllPackage() {
    return new ArrayList<>(packageDiagnostics);
  }

  /** Object details by IX type and uuid; {@link #get} answers an empty map for a type without objects. */
  public static class ObjectDetailsMapTypeMap {
    private final Map<Type<?, ?, ?>, Map<String, ObjectDetails>> byType = new LinkedHashMap<>();

    public void put(ObjectDetails details) {
      byType.computeIfAbsent(details.getType(), t -> new LinkedHashMap<>()).put(details.getUuid(), details);
    }

    public Map<String, ObjectDetails> get(Type<?, ?, ?> type) {
      Map<String, ObjectDetails> m = byType.get(type);
      return m == null ? Collections.emptyMap() : Collections.unmodifiableMap(m);
    }

    public boolean isEmpty() {
      return byType.values().stream().allMatch(Map::isEmpty);
    }

    public int size() {
      return byType.values().stream().mapToInt(Map::size).sum();
    }
  }
}
