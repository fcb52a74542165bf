// Host stand-in: the import engine's comparison of package objects with the environment's design objects.
package com.torneno.ix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.torneno.host.DesignObjectStore;
import com.torneno.ix.Haul.ImportChangeStatus;
import com.torneno.ix.xml.IxPackageAccessor.PackageContents;
import com.torneno.ix.xml.IxPackageAccessor.PackageObject;

/** Compares every object of a package with the store, applications first (as an import writes them). */
public final class PackageComparison {
  /** One compared object. */
  public static final class Compared {
    private final PackageObject object;
    private final ImportChangeStatus status;
    private final String error;
    private final String missingApplication;
    private final com.torneno.core.expr.portable.Type coreType;

    Compared(PackageObject object, ImportChangeStatus status, String error, String missingApplication) {
      this.object = object;
      this.status = status;
      this.error = error;
      this.missingApplication = missingApplication;
      this.coreType = CoreTypeIxTypeMapping.coreTypeOf(object.getType(), object.getIxType());
    }

    public PackageObject getObject() {
      return object;
    }

    public ImportChangeStatus getStatus() {
      return status;
    }

    /** Why the object cannot be imported, null if it can. */
    public String getError() {
      return error;
    }

    /** The uuid of the object's application when neither the package nor the environment has it, else null. */
    public String getMissingApplication() {
      return missingApplication;
    }

    public com.torneno.core.expr.portable.Type getCoreType() {
      return coreType;
    }
  }

  private PackageComparison() {
  }

  public static List<Compared> compare(PackageContents contents, DesignObjectStore store) {
    List<Compared> out = new ArrayList<>();
    Set<String> appsInPackage = new HashSet<>();
    for (PackageObject o : contents.getObjects()) {
      if (o.isApplication()) {
        appsInPackage.add(o.getUuid());
        out.add(new Compared(o, applicationStatus(o, store), null, null));
      }
    }
    for (PackageObject o : contents.getObjects()) {
      if (o.isApplication()) {
        continue;
      }
      DesignObjectStore.DesignObject existing = store.getObject(o.getUuid());
      String error = null;
      if (existing != null && CoreTypeIxTypeMapping.ixTypeOf(existing.type) != o.getIxType()) {
        error = "The uuid " + o.getUuid() + " belongs to an object of type " + CoreTypeIxTypeMapping.ixTypeOf(existing.type)
            + " in this environment";
      } else if (o.getVersion() == null) {
        error = "The package entry of " + o.getUuid() + " has no version";
      }
      String app = o.getApplication();
      String missingApp = app != null && !appsInPackage.contains(app) && store.getApplication(app) == null ? app : null;
      out.add(new Compared(o, error != null ? ImportChangeStatus.UNKNOWN : objectStatus(o, existing), error, missingApp));
    }
    return out;
  }

  static ImportChangeStatus applicationStatus(PackageObject app, DesignObjectStore store) {
    DesignObjectStore.Application existing = store.getApplication(app.getUuid());
    if (existing == null) {
      return ImportChangeStatus.NEW;
    }
    boolean same = eq(existing.name, app.getName()) && (app.getPrefix() == null || eq(existing.prefix, app.getPrefix()));
    return same ? ImportChangeStatus.NOT_CHANGED : ImportChangeStatus.CHANGED;
  }

  /**
   * NEW when absent; NOT_CHANGED when the version and name are the ones here; CONFLICT_DETECTED when the package
   * holds a version this environment has already moved past; CHANGED otherwise.
   */
  static ImportChangeStatus objectStatus(PackageObject o, DesignObjectStore.DesignObject existing) {
    if (existing == null) {
      return ImportChangeStatus.NEW;
    }
    if (eq(existing.version, o.getVersion())) {
      return eq(existing.name, o.getName()) ? ImportChangeStatus.NOT_CHANGED : ImportChangeStatus.CHANGED;
    }
    if (existing.hadVersion(o.getVersion())) {
      return ImportChangeStatus.CONFLICT_DETECTED;
    }
    return ImportChangeStatus.CHANGED;
  }

  private static boolean eq(String a, String b) {
    return a == null ? b == null : a.equals(b);
  }
}
