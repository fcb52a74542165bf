// Host stand-in: the platform's export reaction: writes applications or a shared package of the environment into a package zip document.
package com.torneno.object.action;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.designdeployments.persistence.Deployment;
import com.torneno.host.DesignObjectStore;
import com.torneno.host.Settings;
import com.torneno.ix.CoreTypeIxTypeMapping;
import com.torneno.ix.xml.IxPackageAccessor;
import com.torneno.ix.xml.IxPackageAccessor.PackageObject;
import com.torneno.object.action.export.ExportRequest;
import com.torneno.object.action.export.InvalidUuidDuringExportException;
import com.torneno.security.changelog.AuditLocation;

/**
 * Reaction {@code aos_export}, a synchronous export. Arguments, shared with {@code aos_asyncExport}: [application
 * uuids (text or list of text, or null), name, description, shared package uuid (instead of applications), from
 * Deployment Manager (default false)]. The package holds {@code application/<uuid>.xml} for each application and one
 * entry per object; the export log gets one line per object: {@code <IX type> <id> <uuid> "<name>"}.
 */
public class ExportReaction implements ReactionFunction {
  private static final Logger LOG = LoggerFactory.getLogger(ExportReaction.class);

  private final ExportDeploymentHelper exportDeploymentHelper;
  private final LegacyServiceProvider legacyServiceProvider;

  public ExportReaction(ExportDeploymentHelper exportDeploymentHelper, LegacyServiceProvider legacyServiceProvider) {
    this.exportDeploymentHelper = exportDeploymentHelper;
    this.legacyServiceProvider = legacyServiceProvider;
  }

  @Override
  public String getKey() {
    return "aos_export";
  }

  @Override
  public Value activate(Value[] args) {
    long start = System.nanoTime();
    try {
      return executeExport(validateAndRegisterExportRequest(args, false), start);
    } catch (Exception e) {
      return handleActivateException(null, e);
    }
  }

  /**
   * The request of the arguments. With {@code createDeployment} and unless the request comes from Deployment Manager,
   * it carries an unsaved OUTGOING_MANUAL deployment; otherwise none (the export then runs at once).
   */
  public ExportRequest validateAndRegisterExportRequest(Value[] args, boolean createDeployment) {
    if (args == null || args.length < 1 || args.length > 5) {
      throw new IllegalArgumentException("The export takes 1 to 5 arguments, got " + (args == null ? 0 : args.length));
    }
    String[] appUuids = Value.isNull(args[0]) ? new String[0] : (String[]) Type.LIST_OF_STRING.cast(args[0], null).getValue();
    String name = text(args, 1);
    String description = text(args, 2);
    String packageUuid = text(args, 3);
    boolean fromDeploymentManager = args.length > 4 && !Value.isNull(args[4]) && args[4].booleanValue();
    boolean hasApps = appUuids != null && appUuids.length > 0;
    boolean hasPackage = packageUuid != null && !packageUuid.isEmpty();
    if (hasApps == hasPackage) {
      throw new IllegalArgumentException("The export needs either application uuids or a package uuid");
    }
    ExportRequest checked = hasPackage ? exportDeploymentHelper.createExportRequestFromPackage(packageUuid, name, description)
        : exportDeploymentHelper.createExportRequestFromApplications(appUuids, name, description);
    ExportRequest request = new ExportRequest(checked.getApplicationUuids(), checked.getPackageUuid(), checked.getName(),
        checked.getDescription(), fromDeploymentManager);
    if (createDeployment && !fromDeploymentManager) {
      request.setDeployment(exportDeploymentHelper.createDeploymentForExport(request, false, Deployment.Type.OUTGOING_MANUAL));
    }
    LOG.info("Export request registered: {}", request);
    return request;
  }

  private static String text(Value[] args, int index) {
    return args.length <= index || Value.isNull(args[index]) ? null : args[index].toString();
  }

  /** Runs the export at once: {success, error, value: {packageDocumentId, exportLogDocumentId, numExpected, numSuccess, numFailed, durationMs}}. */
  public Value executeExport(ExportRequest exportRequest, long startNanos) throws Exception {
    ExportResultFacade result = null;
    try {
      result = executeExportAndProcessExportResult(exportRequest, startNanos, Optional.empty());
    } finally {
      recordExportStatistics(exportRequest, result == null);
    }
    Map<String, Value> m = new LinkedHashMap<>();
    m.put("packageDocumentId", Type.DOCUMENT.valueOf(result.getPackageDocId().intValue()));
    m.put("exportLogDocumentId", Type.DOCUMENT.valueOf(result.getExportLogDocId().intValue()));
    m.put("numExpected", Type.INTEGER.valueOf(result.getNumExpected()));
    m.put("numSuccess", Type.INTEGER.valueOf(result.getNumSuccess()));
    m.put("numFailed", Type.INTEGER.valueOf(result.getNumFailed()));
    m.put("durationMs", Type.INTEGER.valueOf((int) ((System.nanoTime() - startNanos) / 1_000_000L)));
    return ReturnDictionary.returnSuccess(Type.MAP.valueOf(new ImmutableDictionary(m)));
  }

  /**
   * Writes the package and the export log as documents of the IX folder. With a deployment on the request, they become
   * its package document and export log, and its export-errors flag is set.
   */
  public ExportResultFacade executeExportAndProcessExportResult(ExportRequest exportRequest, long startNanos,
      Optional<AuditLocation> auditLocation) throws Exception {
    DesignObjectStore store = DesignObjectStore.get();
    List<PackageObject> objects = new ArrayList<>();
    List<String> logLines = new ArrayList<>();
    Set<String> patchApps = new LinkedHashSet<>();
    int expected = 0;
    int failed = 0;
    if (exportRequest.getPackageUuid() != null) {
      DesignObjectStore.SharedPackage sharedPackage = store.getPackage(exportRequest.getPackageUuid());
      if (sharedPackage == null) {
        throw new InvalidUuidDuringExportException("No package with the uuid " + exportRequest.getPackageUuid());
      }
      if (sharedPackage.application != null) {
        patchApps.add(sharedPackage.application);
      }
      for (String uuid : sharedPackage.objectUuids) {
        expected++;
        DesignObjectStore.DesignObject o = store.getObject(uuid);
        if (o == null) {
          failed++;
          logLines.add("ERROR " + uuid + ": no such object");
        } else {
          add(objects, logLines, o);
        }
      }
    } else {
      for (String appUuid : exportRequest.getApplicationUuids()) {
        expected++;
        DesignObjectStore.Application app = store.getApplication(appUuid);
        if (app == null) {
          failed++;
          logLines.add("ERROR " + appUuid + ": no such application");
          continue;
        }
        objects.add(new PackageObject(com.torneno.ix.Type.APPLICATION, app.uuid, com.torneno.ix.Type.APPLICATION.getName(), app.name, null,
            app.uuid, app.prefix));
        logLines.add(com.torneno.ix.Type.APPLICATION.getName() + " " + app.id + " " + app.uuid + " \"" + app.name + "\"");
        for (DesignObjectStore.DesignObject o : store.getObjectsOfApplication(appUuid)) {
          expected++;
          add(objects, logLines, o);
        }
      }
    }
    String name = exportRequest.getName() == null ? "Export" : exportRequest.getName();
    byte[] zip = IxPackageAccessor.toBytes(objects, exportRequest.getPackageUuid(), name, patchApps, Settings.get().value("version"),
        Settings.get().value("env.name"));
    String documentName = name.replaceAll("[\\\\/:*?\"<>|]", "_");
    Long packageDocId = IxDocuments.create(legacyServiceProvider, documentName, "zip", zip);
    Long logDocId = IxDocuments.create(legacyServiceProvider, documentName + " Export Log", "log", new byte[0]);
    IxDocuments.appendLines(legacyServiceProvider, logDocId, logLines);
    ExportResultFacade result = new ExportResultFacade(expected, objects.size(), failed, packageDocId, logDocId);

    Deployment deployment = exportRequest.getDeployment();
    if (deployment != null) {
      deployment.setPatchFileDoc(packageDocId);
      deployment.setExportLogDocId(logDocId);
      deployment.setHasExportErrors(failed > 0);
      if (deployment.getDeploymentApps() == null || deployment.getDeploymentApps().isEmpty()) {
        deployment.setDeploymentApps(ExportDeploymentHelper.applicationsOf(exportRequest));
      }
    }
    LOG.info("Exported {} ({}): {} expected, {} exported, {} failed, package document {}{}", name,
        deployment == null ? "no deployment" : deployment.getUuid(), expected, objects.size(), failed, packageDocId,
        auditLocation != null && auditLocation.isPresent() ? ", audit location " + auditLocation.get() : "");
    return result;
  }

  private static void add(List<PackageObject> objects, List<String> logLines, DesignObjectStore.DesignObject o) {
    com.torneno.ix.Type<?, ?, ?> ixType = CoreTypeIxTypeMapping.ixTypeOf(o.type);
    objects.add(new PackageObject(ixType, o.uuid, o.type, o.name, o.version, o.application, null));
    logLines.add(ixType.getName() + " " + o.id + " " + o.uuid + " \"" + (o.name == null || o.name.isEmpty() ? o.uuid : o.name) + "\"");
  }

  public void recordExportStatistics(ExportRequest exportRequest, boolean failed) {
    ProductMetricsAggregatedDataCollector.recordData(failed ? "ix.export.failed" : "ix.export.completed");
    LOG.debug("Export {} {}", exportRequest, failed ? "failed" : "completed");
  }

  /** {success: false, error, value: {errorCode, errorMessage, deploymentUuid}}. */
  public Value handleActivateException(ExportRequest exportRequest, Exception e) {
    LOG.error("The export request failed", e);
    String message = e.getMessage() == null ? e.toString() : e.getMessage();
    Deployment deployment = exportRequest == null ? null : exportRequest.getDeployment();
    return ReturnDictionary.of(false, message, Type.MAP.valueOf(ImmutableDictionary.of(
        "errorCode", Type.STRING.valueOf(e.getClass().getSimpleName()),
        "errorMessage", Type.STRING.valueOf(message),
        "deploymentUuid", Type.STRING.valueOf(deployment == null ? null : deployment.getUuid()))));
  }
}
