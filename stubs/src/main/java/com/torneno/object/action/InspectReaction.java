// Host stand-in: the platform's inspect reaction: compares a package with the environment's design objects.
package com.torneno.object.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torneno.applications.IxApplicationInfo;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.host.DesignObjectStore;
import com.torneno.ix.Haul.ImportChangeStatus;
import com.torneno.ix.ImportFacade;
import com.torneno.ix.ImportFacadeException;
import com.torneno.ix.ImportOperation;
import com.torneno.ix.PackageComparison;
import com.torneno.ix.PackageComparison.Compared;
import com.torneno.ix.xml.IxPackageAccessor.PackageContents;
import com.torneno.ix.xml.IxPackageAccessor.PackageObject;

/**
 * Reaction {@code aos_inspect}. Arguments: [package document, properties document or null, secondary package document
 * or null, include success results (default true), include warnings and missing references (default true), show
 * primary errors (default true), reserved]. Result: {success, error, value: {successResults, primaryErrorResults,
 * secondaryErrorResults, warningResults, missingRefResults, applicationInfo, numExpected, numNew, numChanged,
 * numNotChanged, numConflicted, numSkipped, numFailed, numWarnings, packageName, packageDocumentId}}. Each result is a
 * map {uuid, name, type: {uuid: type uuid}, typeName, ixType, version, changeStatus, changeStatusRank, iconInfo,
 * error}.
 */
public class InspectReaction implements ReactionFunction {
  private static final Logger LOG = LoggerFactory.getLogger(InspectReaction.class);

  private final ImportFacade importFacade;

  public InspectReaction(ImportFacade importFacade) {
    this.importFacade = importFacade;
  }

  @Override
  public String getKey() {
    return "aos_inspect";
  }

  @Override
  public Value activate(Value[] args) {
    if (args == null || args.length < 1 || args.length > 7 || Value.isNull(args[0])) {
      return returnError(ImportFacadeException.ImportFailure.INVALID_PACKAGE, "The inspection needs a package document");
    }
    Long packageDocId = args[0].longValue();
    Long propertiesDocId = ImportDeploymentHelper.getOptionalDocId(args, 1);
    Long secondaryDocId = ImportDeploymentHelper.getOptionalDocId(args, 2);
    try {
      ImportOperation operation = importFacade.createAndValidateImportOperation(packageDocId, propertiesDocId, secondaryDocId, null);
      return runInspectWithMetrics(operation, args);
    } catch (ImportFacadeException e) {
      LOG.warn("The package {} cannot be inspected: {}", packageDocId, e.getMessage());
      return returnErrorResults(packageDocId, propertiesDocId, secondaryDocId, e, Locale.getDefault());
    }
  }

  /** {@link #runInspect} with its duration and size recorded. */
  public Value<Dictionary> runInspectWithMetrics(ImportOperation importOperation, Value[] args) {
    long start = System.nanoTime();
    Value<Dictionary> result = runInspect(importOperation, args, false);
    long millis = (System.nanoTime() - start) / 1_000_000L;
    ProductMetricsAggregatedDataCollector.recordData("ix.inspect.objects", importOperation.getObjectsInPackage());
    ProductMetricsAggregatedDataCollector.recordData("ix.inspect.durationMs", millis);
    return result;
  }

  /** Compares the package (and the secondary package) with the store; the request registration ends here. */
  public Value<Dictionary> runInspect(ImportOperation importOperation, Value[] args, boolean isAsync) {
    try {
      boolean includeSuccess = flag(args, 3);
      boolean includeWarnings = flag(args, 4);
      boolean showPrimaryErrors = flag(args, 5);
      DesignObjectStore store = DesignObjectStore.get();
      List<Compared> primary = PackageComparison.compare(importOperation.getPackageContents(), store);
      List<Compared> secondary = importOperation.getSecondaryPackageContents() == null ? new ArrayList<>()
          : PackageComparison.compare(importOperation.getSecondaryPackageContents(), store);
      Locale locale = Locale.getDefault();

      List<ImmutableDictionary> successResults = new ArrayList<>();
      List<ImmutableDictionary> primaryErrors = new ArrayList<>();
      List<ImmutableDictionary> secondaryErrors = new ArrayList<>();
      List<ImmutableDictionary> warnings = new ArrayList<>();
      List<ImmutableDictionary> missingRefs = new ArrayList<>();
      Map<ImportChangeStatus, Integer> counts = new LinkedHashMap<>();
      for (ImportChangeStatus s : ImportChangeStatus.values()) {
        counts.put(s, 0);
      }
      int failed = 0;
      for (List<Compared> list : List.of(primary, secondary)) {
        for (Compared c : list) {
          ImmutableDictionary result = toResult(c, locale);
          if (c.getError() != null) {
            failed++;
            (list == primary ? primaryErrors : secondaryErrors).add(result);
            continue;
          }
          counts.merge(c.getStatus(), 1, Integer::sum);
          successResults.add(result);
          if (c.getMissingApplication() != null) {
            warnings.add(result.set("error", Type.STRING.valueOf("The application " + c.getMissingApplication()
                + " of this object is neither in the package nor in this environment")));
            missingRefs.add(toMissingRef(c, locale));
          }
        }
      }
      List<String> propertyWarnings = unknownPropertyUuids(importOperation);
      for (String key : propertyWarnings) {
        warnings.add(ImmutableDictionary.of("uuid", Type.STRING.valueOf(key), "name", Type.STRING.valueOf(key),
            "error", Type.STRING.valueOf("The property " + key + " names no object of the package")));
      }

      Map<String, Value> value = new LinkedHashMap<>();
      value.put("successResults", list(includeSuccess ? successResults : new ArrayList<>()));
      value.put("primaryErrorResults", list(showPrimaryErrors ? primaryErrors : new ArrayList<>()));
      value.put("secondaryErrorResults", list(secondaryErrors));
      value.put("warningResults", list(includeWarnings ? warnings : new ArrayList<>()));
      value.put("missingRefResults", list(includeWarnings ? missingRefs : new ArrayList<>()));
      value.put("applicationInfo", list(applicationInfo(importOperation.getPackageContents(), store)));
      int expected = primary.size() + secondary.size();
      value.put("numExpected", Type.INTEGER.valueOf(expected));
      value.put("numNew", Type.INTEGER.valueOf(counts.get(ImportChangeStatus.NEW)));
      value.put("numChanged", Type.INTEGER.valueOf(counts.get(ImportChangeStatus.CHANGED)));
      value.put("numNotChanged", Type.INTEGER.valueOf(counts.get(ImportChangeStatus.NOT_CHANGED)));
      value.put("numConflicted", Type.INTEGER.valueOf(counts.get(ImportChangeStatus.CONFLICT_DETECTED)));
      value.put("numSkipped", Type.INTEGER.valueOf(counts.get(ImportChangeStatus.NOT_CHANGED)));
      value.put("numFailed", Type.INTEGER.valueOf(failed));
      value.put("numWarnings", Type.INTEGER.valueOf(warnings.size()));
      value.put("packageName", Type.STRING.valueOf(importOperation.getPackageDoc().getExternalFilename()));
      value.put("packageDocumentId", Type.INTEGER.valueOf(importOperation.getPackageDoc().getId().intValue()));
      LOG.info("Inspected {} ({}): {} objects, {} failed, statuses {}", importOperation.getPackageDoc().getExternalFilename(),
          isAsync ? "async" : "sync", expected, failed, counts);
      return ReturnDictionary.of(true, null, Type.MAP.valueOf(new ImmutableDictionary(value)));
    } finally {
      ImportOperation.unregisterIxRequest(importOperation, true);
    }
  }

  private static boolean flag(Value[] args, int index) {
    return args == null || args.length <= index || Value.isNull(args[index]) || args[index].booleanValue();
  }

  private static Value list(List<ImmutableDictionary> results) {
    return Type.LIST_OF_MAP.valueOf(results.toArray(new ImmutableDictionary[0]));
  }

  static ImmutableDictionary typeMap(Type coreType) {
    return ImmutableDictionary.of("uuid", Type.STRING.valueOf(coreType == null ? null : coreType.getUuid()));
  }

  static ImmutableDictionary toResult(Compared c, Locale locale) {
    PackageObject o = c.getObject();
    Type coreType = c.getCoreType();
    Map<String, Value> m = new LinkedHashMap<>();
    m.put("uuid", Type.STRING.valueOf(o.getUuid()));
    m.put("name", Type.STRING.valueOf(makeDisplayName(o.getName(), coreType, locale)));
    m.put("type", Type.MAP.valueOf(typeMap(coreType)));
    m.put("typeName", Type.STRING.valueOf(coreType == null ? o.getIxType().getName() : coreType.getTypeName()));
    m.put("ixType", Type.STRING.valueOf(o.getIxType().getName()));
    m.put("version", Type.STRING.valueOf(o.getVersion()));
    m.put("changeStatus", Type.STRING.valueOf(c.getStatus().name()));
    m.put("changeStatusRank", Type.INTEGER.valueOf(c.getStatus().getRank()));
    m.put("iconInfo", Type.STRING.valueOf(null));
    m.put("error", Type.STRING.valueOf(c.getError()));
    return new ImmutableDictionary(m);
  }

  static ImmutableDictionary toMissingRef(Compared c, Locale locale) {
    Type coreType = c.getCoreType();
    Map<String, Value> m = new LinkedHashMap<>();
    m.put("referringUuid", Type.STRING.valueOf(c.getObject().getUuid()));
    m.put("referringName", Type.STRING.valueOf(makeDisplayName(c.getObject().getName(), coreType, locale)));
    m.put("referringTypeAsType", Type.MAP.valueOf(typeMap(coreType)));
    m.put("referringType", Type.INTEGER.valueOf(coreType == null ? null : Math.toIntExact(coreType.getTypeId())));
    m.put("missingRefUuid", Type.STRING.valueOf(c.getMissingApplication()));
    m.put("missingRefTypeAsType", Type.MAP.valueOf(typeMap(Type.APPLICATION)));
    m.put("missingRefType", Type.INTEGER.valueOf(Math.toIntExact(Type.APPLICATION.getTypeId())));
    return new ImmutableDictionary(m);
  }

  /** {appName, appUuid} of every application of the package; an application named only by uuid takes its name here. */
  static List<ImmutableDictionary> applicationInfo(PackageContents contents, DesignObjectStore store) {
    Map<String, String> apps = new LinkedHashMap<>();
    for (PackageObject o : contents.getObjects()) {
      if (o.isApplication()) {
        apps.put(o.getUuid(), o.getName());
      }
    }
    for (String uuid : contents.getPatchApplicationUuids()) {
      if (!apps.containsKey(uuid)) {
        DesignObjectStore.Application app = store.getApplication(uuid);
        apps.put(uuid, app == null ? IxApplicationInfo.APPLICATION_DOES_NOT_EXIST : app.name);
      }
    }
    List<ImmutableDictionary> out = new ArrayList<>();
    apps.forEach((uuid, name) -> out.add(ImmutableDictionary.of("appName", Type.STRING.valueOf(name), "appUuid", Type.STRING.valueOf(uuid))));
    return out;
  }

  /** Keys of the import properties ({@code <kind>.<uuid>.<field>}) whose uuid is not an object of the packages. */
  static List<String> unknownPropertyUuids(ImportOperation operation) {
    List<String> unknown = new ArrayList<>();
    for (String key : operation.getProperties().stringPropertyNames()) {
      String[] parts = key.split("\\.");
      if (parts.length < 2) {
        unknown.add(key);
        continue;
      }
      String uuid = parts[1];
      boolean found = operation.getPackageContents().getObjects().stream().anyMatch(o -> uuid.equals(o.getUuid()))
          || (operation.getSecondaryPackageContents() != null
              && operation.getSecondaryPackageContents().getObjects().stream().anyMatch(o -> uuid.equals(o.getUuid())));
      if (!found) {
        unknown.add(key);
      }
    }
    unknown.sort(String::compareTo);
    return unknown;
  }

  /** {success: false, error: the failure, value: {errorMessage}}. */
  public static Value returnError(ImportFacadeException.ImportFailure failure, String message) {
    return ReturnDictionary.of(false, failure.name(),
        Type.MAP.valueOf(ImmutableDictionary.of("errorCode", Type.STRING.valueOf(failure.name()), "errorMessage", Type.STRING.valueOf(message))));
  }

  /** {success: false, error: the failure, value: {errorCode, errorMessage, packageDocumentId, parametersDocumentId, secondaryPackageDocumentId}}. */
  public static Value returnErrorResults(Long packageDocId, Long propertiesDocId, Long secondaryPackageDocId, ImportFacadeException e,
      Locale locale) {
    Map<String, Value> m = new LinkedHashMap<>();
    m.put("errorCode", Type.STRING.valueOf(e.getFailure().name()));
    m.put("errorMessage", Type.STRING.valueOf(e.getLocalizedMessage()));
    m.put("packageDocumentId", docValue(packageDocId));
    m.put("parametersDocumentId", docValue(propertiesDocId));
    m.put("secondaryPackageDocumentId", docValue(secondaryPackageDocId));
    return ReturnDictionary.of(false, e.getFailure().name(), Type.MAP.valueOf(new ImmutableDictionary(m)));
  }

  private static Value docValue(Long id) {
    return Type.INTEGER.valueOf(id == null ? null : id.intValue());
  }

  /**
   * The name shown for an object: its name, without the {@code ###} marker of system objects and with underscores as
   * spaces there; an object without a name shows as "(unnamed <type>)".
   */
  public static String makeDisplayName(String name, Type coreType, Locale locale) {
    if (name == null || name.trim().isEmpty()) {
      return "(unnamed " + (coreType == null ? "object" : coreType.getTypeName().toLowerCase(locale == null ? Locale.ROOT : locale)) + ")";
    }
    if (name.startsWith("###")) {
      return name.substring(3).replace('_', ' ');
    }
    return name;
  }
}
